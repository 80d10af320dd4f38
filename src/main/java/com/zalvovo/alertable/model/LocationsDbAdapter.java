/*
 * Searches and edits the bundled locations table described by LocationsDbHelper. The db field is
 * set only by openDB, so callers must open before searching or changing rows and close afterwards.
 * Name searches strip accents from the input and match it against ASCII copies of the English and
 * French names. addAsciiColumns fills those copies for existing rows, and contentValuesForUpdate
 * keeps them current for incoming location updates.
 */
package com.zalvovo.alertable.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.api.model.LocationDataUpdatesResponse;
import com.zalvovo.alertable.managers.AlertsManager;

import java.text.Normalizer;

public class LocationsDbAdapter {

    /**
     * Null until openDB succeeds; openDB swallows SQLException, so it can stay null.
     */
    SQLiteDatabase db;
    LocationsDbHelper helper;
    Context context;

    public LocationsDbAdapter(Context context) {
        this.context = context;
        helper = new LocationsDbHelper(context);
    }

    /**
     * The same handle is used for the inserts, updates, deletes and ALTERs below.
     */
    public void openDB() {
        try {
            db = helper.getReadableDatabase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    public void closeDB() {
        try {
            helper.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    /**
     * Returns non-CD locations whose ASCII name starts with the search text, or for longer input
     * contains a word that starts with it, ordered by name.
     */
    public Cursor searchLocations(String name) {
        // NFD splits accented letters into a base letter plus a combining mark, and the mark is
        // then dropped. For example, "Québec" becomes "quebec". SQLite's LIKE ignores ASCII case,
        // so the lowercase input still matches stored mixed-case ASCII names.
        String testName = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();

        // Escape single quotes for the SQL string literal
        testName = testName.replace("'", "''");

        String[] asColumnsToReturn = {LocationsDbHelper.ROW_ID_COLUMN, LocationsDbHelper.CODE_COLUMN, LocationsDbHelper.NAME_COLUMN, LocationsDbHelper.NOM_COLUMN, LocationsDbHelper.SUBTITLE_COLUMN, LocationsDbHelper.SCALE_COLUMN};

        String query =
            "SELECT " + TextUtils.join(",", asColumnsToReturn) +
            " FROM " + LocationsDbHelper.TABLE_NAME +
            " WHERE " + LocationsDbHelper.SCALE_COLUMN + " <> 'CD' AND ";

        // Restricts results to codes starting with the prefix; CAST lets the code be matched as
        // text.
        if (Globals.locationPrefix() != null) {
            query += "CAST(" + LocationsDbHelper.CODE_COLUMN + " AS VARCHAR) LIKE '" + Globals.locationPrefix() + "%' AND ";
        }

        // French searches join two groups with OR: rows with a French name that matches, and rows
        // with no French name whose English name matches. AND binds tighter than OR, so the
        // earlier scale and prefix filters cover only the first group, which is why the second
        // group repeats them.
        if (Globals.getPreferredLanguage().equalsIgnoreCase("fr")) {
            query += "(";
            query += LocationsDbHelper.NOM_ASCII_COLUMN + " IS NOT NULL AND " + LocationsDbHelper.NOM_ASCII_COLUMN + " <> '' ";

            // French names allow word-start matches for input of any length, unlike English names.
            if (testName != null && testName.length() > 0) {
                query += " AND (" + LocationsDbHelper.NOM_ASCII_COLUMN + " LIKE '" + testName + "%' OR " + LocationsDbHelper.NOM_ASCII_COLUMN + " LIKE '% " + testName + "%')";
            }

            // Second as a separate group so that it also finds locations without a ZNOM value
            query += ") OR (";
            query += LocationsDbHelper.SCALE_COLUMN + " <> 'CD' AND ";

            if (Globals.locationPrefix() != null) {
                query += "CAST(" + LocationsDbHelper.CODE_COLUMN + " AS VARCHAR) LIKE '" + Globals.locationPrefix() + "%' AND ";
            }

            query += LocationsDbHelper.NOM_ASCII_COLUMN + " IS NULL AND " + LocationsDbHelper.NAME_ASCII_COLUMN + " IS NOT NULL AND " + LocationsDbHelper.NAME_ASCII_COLUMN + " <> '' ";

            if (testName != null) {
                // More than two characters also matches a word after a space. For example, "sa"
                // matches only names beginning "sa", while "san" also matches "Lac San…".
                if (testName.length() > 2) {
                    query += " AND (" + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE '" + testName + "%' OR " + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE '% " + testName + "%')";
                } else if (testName.length() > 0) {
                    query += " AND (" + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE '" + testName + "%')";
                }
            }
            query += ")";
        } else {
            query += LocationsDbHelper.NAME_ASCII_COLUMN + " IS NOT NULL AND " + LocationsDbHelper.NAME_ASCII_COLUMN + " <> '' ";

            if (testName != null) {
                if (testName.length() > 2) {
                    query += " AND (" + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE '" + testName + "%' OR " + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE '% " + testName + "%')";
                } else if (testName.length() > 0) {
                    query += " AND (" + LocationsDbHelper.NAME_ASCII_COLUMN + " LIKE '" + testName + "%')";
                }
            }
        }

        query += " ORDER BY " + LocationsDbHelper.NAME_COLUMN;

        return db.rawQuery(query, null);
    }

    /**
     * Matches the code exactly through a bound argument. A null or empty code returns every named
     * non-CD row.
     */
    public Cursor searchLocationsByGeocode(String geoCode) {

        String[] asColumnsToReturn = {LocationsDbHelper.ROW_ID_COLUMN, LocationsDbHelper.CODE_COLUMN, LocationsDbHelper.NAME_COLUMN, LocationsDbHelper.NOM_COLUMN, LocationsDbHelper.SUBTITLE_COLUMN, LocationsDbHelper.SCALE_COLUMN};

        String query =
            "SELECT " + TextUtils.join(",", asColumnsToReturn) + " FROM " + LocationsDbHelper.TABLE_NAME +
            " WHERE " + LocationsDbHelper.NAME_COLUMN + " IS NOT NULL AND " + LocationsDbHelper.NAME_COLUMN + " <> ''" +
            " AND " + LocationsDbHelper.SCALE_COLUMN + " <> 'CD'";

        String[] selectionArgs = null;
        if (geoCode != null && geoCode.length() > 0) {
            query += " AND (" + LocationsDbHelper.CODE_COLUMN + " = ?)";
            selectionArgs = new String[] {geoCode};
        }

        query += " ORDER BY " + LocationsDbHelper.NAME_COLUMN;

        return db.rawQuery(query, selectionArgs);
    }

    /**
     * A one-time migration: it opens and closes the database itself, adds the two ASCII columns
     * and fills them from the existing names. It must run on a table that lacks those columns,
     * because ADD COLUMN on an existing column throws.
     */
    public void addAsciiColumns() {
        openDB();

        db.execSQL("ALTER TABLE " + LocationsDbHelper.TABLE_NAME + " ADD COLUMN " + LocationsDbHelper.NAME_ASCII_COLUMN + " VARCHAR");
        db.execSQL("ALTER TABLE " + LocationsDbHelper.TABLE_NAME + " ADD COLUMN " + LocationsDbHelper.NOM_ASCII_COLUMN + " VARCHAR");

        closeDB();
        openDB();

        String[] asColumnsToReturn = {LocationsDbHelper.ROW_ID_COLUMN, LocationsDbHelper.NAME_COLUMN, LocationsDbHelper.NOM_COLUMN, LocationsDbHelper.SUBTITLE_COLUMN};
        Cursor cursor = db.rawQuery("SELECT " + TextUtils.join(",", asColumnsToReturn) + " FROM " + LocationsDbHelper.TABLE_NAME, null);

        while (cursor.moveToNext()) {
            int rowId = cursor.getInt(0);
            String name = cursor.getString(1);
            String nom = cursor.getString(2);

            ContentValues cv = new ContentValues();
            if (name != null) {
                // Stored ASCII values keep their case; only the search input is lowercased.
                cv.put(LocationsDbHelper.NAME_ASCII_COLUMN, Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            }
            if (nom != null) {
                cv.put(LocationsDbHelper.NOM_ASCII_COLUMN, Normalizer.normalize(nom, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            }
            // Rows with neither name are left untouched.
            if (cv.size() > 0) {
                db.update(LocationsDbHelper.TABLE_NAME, cv, LocationsDbHelper.ROW_ID_COLUMN + "=?", new String[] {Integer.toString(rowId)});
            }
        }

        cursor.close();

        closeDB();
    }

    /**
     * Requires openDB to have been called first.
     */
    public void addLocation(LocationDataUpdatesResponse.LocationDataUpdate locationData) {
        ContentValues cv = contentValuesForUpdate(locationData);
        db.insert(LocationsDbHelper.TABLE_NAME, null, cv);
    }

    public void updateLocation(LocationDataUpdatesResponse.LocationDataUpdate locationData) {
        ContentValues cv = contentValuesForUpdate(locationData);
        // Every row with this code is updated.
        db.update(LocationsDbHelper.TABLE_NAME, cv, LocationsDbHelper.CODE_COLUMN + " = ?", new String[] {locationData.code});
    }

    private ContentValues contentValuesForUpdate(LocationDataUpdatesResponse.LocationDataUpdate locationData) {
        ContentValues cv = new ContentValues();

        cv.put(LocationsDbHelper.CODE_COLUMN, locationData.code);
        cv.put(LocationsDbHelper.SCALE_COLUMN, locationData.scale);
        // For scales other than PT and codes longer than two characters, the first two characters
        // are looked up as a province. A hit gives "<province>, Canada"; a miss sets no subtitle,
        // so an update keeps the old one. A null scale, a PT scale, or a null or short code gets
        // just "Canada".
        if (locationData.scale != null && !locationData.scale.equals("PT") && locationData.code != null && locationData.code.length() > 2) {
            String provinceCode = locationData.code.substring(0, 2);
            String provinceName = AlertsManager.provinceOrTerritoryCodes.get(provinceCode);
            if (provinceName != null) {
                cv.put(LocationsDbHelper.SUBTITLE_COLUMN, provinceName + ", Canada");
            }
        } else {
            cv.put(LocationsDbHelper.SUBTITLE_COLUMN, "Canada");
        }
        if (locationData.name != null) {
            cv.put(LocationsDbHelper.NAME_COLUMN, "" + locationData.name);
            cv.put(LocationsDbHelper.NAME_ASCII_COLUMN, "" + Normalizer.normalize(locationData.name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
        }
        if (locationData.nom != null) {
            cv.put(LocationsDbHelper.NOM_COLUMN, "" + locationData.nom);
            cv.put(LocationsDbHelper.NOM_ASCII_COLUMN, "" + Normalizer.normalize(locationData.nom, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
        }

        return cv;
    }

    /**
     * Removes every row with this code.
     */
    public void deleteLocation(LocationDataUpdatesResponse.LocationDataUpdate locationData) {
        db.delete(LocationsDbHelper.TABLE_NAME, LocationsDbHelper.CODE_COLUMN + " = ?", new String[] {locationData.code});
    }
}
