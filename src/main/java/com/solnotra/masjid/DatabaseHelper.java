/*
 * Opens the bundled masjid.db, version 1, through SQLiteAssetHelper and names the country table
 * and columns AddActivity queries to fill its country spinner.
 */
package com.solnotra.masjid;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper {
	public static final String COUNTRY_NAME = "country_name";
	public static final String TABLE_COUNTRY = "country";
	public static final String _ID = "_id";
	private static final String DATABASE_NAME = "masjid.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
}
