/*
 * Carries a location and its address, with either a search text or a page number, as one event
 * object.
 */
package com.solnotra.masjid;

import android.location.Location;

public class LocationReadyEvent
{
    int page;
    String address = "";
    String search = "";
    Location mCurrentLocation;

    public LocationReadyEvent(Location location, String address, String search)
    {
        this.address = address;
        this.search = search;
        this.mCurrentLocation = location;
    }

    /**
     * This constructor sets search to empty; the search constructor leaves page at 0.
     */
    public LocationReadyEvent(Location location, String address, int page)
    {
        this.address = address;
        this.search = "";
        this.mCurrentLocation = location;
        this.page = page;
    }
}
