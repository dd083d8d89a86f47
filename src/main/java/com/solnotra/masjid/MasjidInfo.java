/*
 * Data holder for one masjid event entry; toString returns the title, so list widgets display it.
 */
package com.solnotra.masjid;

public class MasjidInfo {
		int id_masjid,id_event,flag_date_expired;
		double lat,lng,distance;
		String name,address,event_info,phone,sms,email_contact,title,date_expired;
		int popularity;
		
		@Override
		public String toString() {
			return title;
		}
}
