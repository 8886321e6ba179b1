/*
 * Stores saved addresses, each an address line with latitude and longitude, in an SQLite table
 * reached through the shared DatabaseManager instance. Saving first removes one row that matches
 * the coordinates and the cleaned address text, then inserts a new row. A re-saved address
 * therefore gets a new, higher id and comes first in getAllAddresses, which reads rows newest id
 * first. Read and write errors are printed and swallowed, so callers get an empty or partial list,
 * or -1, instead of an exception. upgradeTable rebuilds the table under createTableSql and keeps
 * every column that the old and new schemas share.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dortenex.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.MyAddress;

import java.util.ArrayList;

public class AddressTable {

    public final String tableName = "AddressTable";
    private final String idColumn = "_id";
    private final String addressLineColumn = "_address_line";
    private final String latitudeColumn = "_latitude";
    private final String longitudeColumn = "_longitude";
    /**
     * Projection for getAllAddresses; values are looked up by column name, so the order here does
     * not matter.
     */
    private String[] columns = new String[]{
            idColumn,
            addressLineColumn,
            latitudeColumn,
            longitudeColumn,
    };

    /**
     * Every column except _id is NOT NULL, so an insert with a missing value fails and the save
     * methods return -1.
     */
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
            idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            addressLineColumn + " TEXT NOT NULL," +
            latitudeColumn + " REAL NOT NULL," +
            longitudeColumn + " REAL NOT NULL" +
            ");";


    /**
     * Removes the row with this id; an id that matches no row deletes nothing, and errors are only
     * printed.
     */
    public void deleteById(long id) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, idColumn + "='" + id + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteExisting(double latitude, double longitude, String addressLine) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Strips every character that is not a word character, space, comma or slash, the same
        // cleaning the save methods apply before inserting, so the search text matches stored
        // text; for example, "12 Main St." becomes "12 Main St". A null addressLine throws here,
        // outside the try.
        addressLine = addressLine.replaceAll("[^\\w" + " ,/]", "").replaceAll("'", "'");
        // Coordinates are compared with exact equality, so doubles that differ in the last digit
        // count as a different address.
        String query = "SELECT * FROM " + tableName
                + " WHERE " + latitudeColumn + " = " + latitude
                + " AND " + longitudeColumn + " = " + longitude
                + " AND " + addressLineColumn + " = '" + addressLine + "'"
                + ";"
                ;
        Logger.debug("isExists", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);

            // Only the first matching row is removed.
            if (cursor.moveToFirst()) {
                deleteById(cursor.getLong(cursor.getColumnIndex(idColumn)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public ArrayList<MyAddress> getAllAddresses() {
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<MyAddress> locationList = new ArrayList<MyAddress>();
        Cursor cursor = null;
        try {
            // Newest rows come first, since AUTOINCREMENT ids grow with each insert.
            cursor = database.query(tableName, columns, null, null, null, null, idColumn + " DESC");
            int recordCount = cursor.getCount();
            cursor.moveToFirst();
            // Runs getCount times from the first row; on an empty table the count is 0 and the
            // list stays empty.
            for (int i = 0; i < recordCount; i++) {
                MyAddress currentLocation = new MyAddress();
                currentLocation.id = cursor.getLong(cursor.getColumnIndex(idColumn));
                currentLocation.addressLine = cursor.getString(cursor.getColumnIndex(addressLineColumn));
                currentLocation.latitude = cursor.getDouble(cursor.getColumnIndex(latitudeColumn));
                currentLocation.longitude = cursor.getDouble(cursor.getColumnIndex(longitudeColumn));
                locationList.add(currentLocation);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return locationList;
    }

    /**
     * Returns the new row id, or -1 if the insert fails or anything throws, including a null
     * addressLine.
     */
    public long saveAddress(MyAddress location) {
        long autoId = -1;
        try {
            deleteExisting(location.latitude, location.longitude, location.addressLine);
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues mContentValues = new ContentValues();
            mContentValues.put(addressLineColumn, location.addressLine.replaceAll("[^\\w" + " ,/]", "").replaceAll("'", "'"));
            mContentValues.put(latitudeColumn, location.latitude);
            mContentValues.put(longitudeColumn, location.longitude);
            autoId = database.insert(tableName, null, mContentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoId;
    }

    /**
     * Coordinates arrive as strings: a bad number throws NumberFormatException while parsing them
     * for deleteExisting, which is caught, so -1 comes back before anything is written. The
     * strings go into REAL columns, whose affinity turns numeric text into numbers.
     */
    public long saveAddressValues(String address, String latitude, String longitude) {
        long autoId = -1;
        try {
            deleteExisting(Double.parseDouble(latitude), Double.parseDouble(longitude), address);
            final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues mContentValues = new ContentValues();
            mContentValues.put(addressLineColumn, address.replaceAll("[^\\w" + " ,/]", "").replaceAll("'", "'"));
            mContentValues.put(latitudeColumn, latitude);
            mContentValues.put(longitudeColumn, longitude);
            autoId = database.insert(tableName, null, mContentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoId;
    }

    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            AddressTable _table = new AddressTable();

            // Make sure the table exists
            _table.createTable(db);

            // Clears a temp table left behind by an earlier failed run, so the rename below does
            // not collide with it.
            db.execSQL("DROP TABLE IF EXISTS " + "temp_" + "AddressTable");

            // Rename old table
            ArrayList<String> _columns = helper.getTableColumns(db, "AddressTable");
            db.execSQL("ALTER TABLE " + "AddressTable" + " RENAME TO " + "temp_" + "AddressTable");
            // Set right after the rename: from this point on, a failure makes the catch call
            // restoreTable to bring the old table back.
            copyPending = true;

            //Recreate old table with newly added values
            _table.createTable(db);

            //Copy the data
            _columns.retainAll(helper.getTableColumnsNoRows(db, "AddressTable"));
            // Only columns present in both schemas are copied; for example, old columns (_id,
            // _address_line, _latitude, _longitude, x) against the current schema copy the first
            // four.
            String cols = helper.join(_columns, ",");

            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", _table.tableName, cols, cols, _table.tableName));
            copyPending = false;

            db.execSQL("DROP TABLE temp_" + "AddressTable");
        } catch (Exception e) {
            // Errors are reported to Crashlytics and not rethrown, so a failed upgrade never fails
            // the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
            if (copyPending)
                helper.restoreTable(db, "AddressTable");
        }
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }
}
