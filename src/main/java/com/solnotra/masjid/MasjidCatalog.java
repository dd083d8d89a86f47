package com.solnotra.masjid;

import java.util.List;

/**
 * Gson target for get.php, whose "masjids" key holds Masjid objects.
 */
public class MasjidCatalog {
    List<Masjid> masjids;
}
