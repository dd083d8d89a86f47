/*
 * Holds a server reply: mode, status, message and a list of address details, each shown by its
 * name.
 */
package com.solnotra.masjid;

import java.util.List;

public class MasjidResponse {
    int mode;
    int status;
    String message;
    List<AddressDetail> details;

    public class AddressDetail {
        int _id;
        String address_name;


        @Override
        public String toString() {
            return address_name;
        }
    }


}
