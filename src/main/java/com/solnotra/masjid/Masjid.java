package com.solnotra.masjid;

/**
 * One masjid as sent to post.php and read from get.php. Field names match the JSON keys so Gson
 * can fill them; distance (km) and score come only from the server.
 */
public class Masjid {
    int id_masjid, id_village, id_sub_district, id_district, id_province, id_country;
    String name, address, added_email, added_nickname;
    double lat, lng, distance;
    int score;

    @Override
    public String toString() {
        return name;
    }
}
