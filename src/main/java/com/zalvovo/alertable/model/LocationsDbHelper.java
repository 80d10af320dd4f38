/*
 * Opens the prebuilt locations.sqlite asset through SQLiteAssetHelper and names its table and
 * columns for LocationsDbAdapter.
 */
package com.zalvovo.alertable.model;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class LocationsDbHelper extends SQLiteAssetHelper {

	private static final String DATABASE_NAME = "locations.sqlite";
	private static final int DATABASE_VERSION = 6;
	static final String TABLE_NAME = "ZLOCATIONREFERENCE";
	static final String ROW_ID_COLUMN = "Z_PK";
	static final String NAME_COLUMN = "ZNAME";
	static final String NOM_COLUMN = "ZNOM";
	static final String SUBTITLE_COLUMN = "ZSUBTITLE";
	static final String CODE_COLUMN = "ZCODE";
	static final String SCALE_COLUMN = "ZSCALE";
	static final String NAME_ASCII_COLUMN = "ZNAMEASCII";
	static final String NOM_ASCII_COLUMN = "ZNOMASCII";

	public LocationsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// Forcing the upgrade makes an installed copy older than this version be replaced by the
		// bundled asset rather than migrated, which discards rows changed through
		// LocationsDbAdapter.
		setForcedUpgrade(DATABASE_VERSION);
	}
}
