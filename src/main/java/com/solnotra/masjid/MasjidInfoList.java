/*
 * Wraps a list of MasjidInfo entries under the field name infos.
 */
package com.solnotra.masjid;

import java.util.List;

public class MasjidInfoList{
		List<MasjidInfo> infos;
}
