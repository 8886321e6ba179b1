/*
 * Stores one location per integer type, kept in the name column, with address text, coordinates
 * and a timestamp. Each method that opens the database through DatabaseManager closes it in a
 * finally block. saveLocation runs deleteByName before its own open, and deleteByName calls
 * deleteById, so these calls nest open and close pairs in that order. upgradeTable rebuilds the
 * table under createTableSql and keeps every column that the old and new schemas share.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dortenex.Logger;

import com.pelrera.dortenex.models.HomeLocation;

import java.util.ArrayList;

public class HomeLocationTable {

    public final String tableName = "HomeLocationDatabase";
    private final String idColumn = "_id";
    private final String nameColumn = "name";
    private final String addressLineColumn = "_address_line";
    private final String latitudeColumn = "_latitude";
    private final String longitudeColumn = "_longitude";
    private final String timestampColumn = "_timestamp";
    private String[] columns = new String[]{
            idColumn,
            nameColumn,
            addressLineColumn,
            latitudeColumn,
            longitudeColumn,
    };

    /**
     * The name column holds the integer location type. The timestamp is NOT NULL, so saving a
     * HomeLocation with a null timestamp makes the insert fail and saveLocation return -1.
     */
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
            idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            nameColumn + " INTEGER," +
            addressLineColumn + " TEXT NOT NULL," +
            latitudeColumn + " REAL NOT NULL," +
            longitudeColumn + " REAL NOT NULL," +
            timestampColumn + " TEXT NOT NULL" +
            ");";


    /**
     * Finds the first row whose name column equals type and removes it through deleteById; the
     * close in finally runs even when no row matches.
     */
    public void deleteByName(int type) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "SELECT * FROM " + tableName + " WHERE " + nameColumn + " = " + type + ";";
        Logger.debug("deleteIfExists", query);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                deleteById(cursor.getLong(cursor.getColumnIndex(idColumn)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            // Runs after deleteById has finished its own open and close.
            DatabaseManager.getInstance().close();
        }
    }

    public void deleteById(long id) {
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, idColumn + "='" + id + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                DatabaseManager.getInstance().close();
        }
    }

    /**
     * Returns null when no row has this type or the query throws. Otherwise it fills the result
     * from the first matching row; SELECT * also brings in the timestamp column.
     */
    public HomeLocation getLocation(int type) {
        HomeLocation homeLocation = null;
        Cursor cursor = null;
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "SELECT * FROM " + tableName + " WHERE " + nameColumn + " = " + type + ";";
        Logger.debug("getLocation", query);
        try {
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                homeLocation = new HomeLocation();
                homeLocation.id = cursor.getInt(cursor.getColumnIndex(idColumn));
                homeLocation.addressLine = cursor.getString(cursor.getColumnIndex(addressLineColumn));
                homeLocation.location_type = cursor.getInt(cursor.getColumnIndex(nameColumn));
                homeLocation.latitude = cursor.getDouble(cursor.getColumnIndex(latitudeColumn));
                homeLocation.longitude = cursor.getDouble(cursor.getColumnIndex(longitudeColumn));
                homeLocation.timestamp = cursor.getString(cursor.getColumnIndex(timestampColumn));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            DatabaseManager.getInstance().close();
        }
        return homeLocation;
    }

    /**
     * Replaces the row for this type: deletes first, then inserts. Returns the new id, or -1 on
     * failure. If addressLine is null the insert throws and -1 is returned, and by then the old
     * row for that type has already been deleted.
     */
    public long saveLocation(HomeLocation home) {
        long autoId = -1;
        SQLiteDatabase db = null;
        try {
            deleteByName(home.location_type);
            db = DatabaseManager.getInstance().openDatabase();
            ContentValues mContentValues = new ContentValues();
            mContentValues.put(nameColumn, home.location_type);
            // Same character cleaning as AddressTable: only word characters, spaces, commas and
            // slashes are kept.
            mContentValues.put(addressLineColumn, home.addressLine.replaceAll("[^\\w" + " ,/]", "").replaceAll("'", "'"));
            mContentValues.put(latitudeColumn, home.latitude);
            mContentValues.put(longitudeColumn, home.longitude);
            mContentValues.put(timestampColumn, home.timestamp);

            autoId = db.insert(tableName, null, mContentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes only when the open succeeded, so every close here follows a completed
            // openDatabase.
            if (db != null)
                DatabaseManager.getInstance().close();
        }
        return autoId;
    }

    /**
     * Rebuilds the table under the current schema and keeps the rows. Any failure is only logged; a
     * failed copy puts the old table back.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            HomeLocationTable _table = new HomeLocationTable();

            // Make sure the table exists
            _table.createTable(db);

            // Removes a leftover temp table so the rename below does not collide.
            db.execSQL("DROP TABLE IF EXISTS " + "temp_" + "HomeLocationDatabase");

            // Rename old table
            ArrayList<String> _columns = helper.getTableColumns(db, "HomeLocationDatabase");
            db.execSQL("ALTER TABLE " + "HomeLocationDatabase" + " RENAME TO " + "temp_" + "HomeLocationDatabase");
            // From here on, a failure in the catch triggers restoreTable.
            copyPending = true;

            //Recreate old table with newly added values
            _table.createTable(db);

            //Copy the data
            _columns.retainAll(helper.getTableColumnsNoRows(db, "HomeLocationDatabase"));
            // Copies only the columns shared by the old and the recreated table.
            String cols = helper.join(_columns, ",");

            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", _table.tableName, cols, cols, _table.tableName));
            copyPending = false;

            // Dropped only after the copy succeeds. On failure the catch below renames
            // temp_HomeLocationDatabase back, so the old data is kept.
            db.execSQL("DROP TABLE temp_" + "HomeLocationDatabase");

        } catch (Exception e) {
            // Failures are printed, not reported or rethrown; the caller never sees them.
            e.printStackTrace();
            if (copyPending)
                helper.restoreTable(db, "HomeLocationDatabase");
        }
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }
}
