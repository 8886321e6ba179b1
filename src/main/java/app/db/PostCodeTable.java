/*
 * Caches postcode lookups in a local SQLite table so that a nearby point can be matched without a
 * new lookup. insert writes a row and then calls trimToLimit, which uses readAll to list rows
 * oldest first and deletes from the front through deleteRow. findNearest ranks rows by an
 * approximate distance in SQL, takes the top one, and rejects it when its true distance is over
 * 250 metres, so null means either an empty table or no close match. Instance methods open the
 * shared database through DatabaseManager, while createTable and upgradeTable act on a database
 * passed in.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

import app.dortenex.Logger;

import com.pelrera.dortenex.models.PostCode;

import java.util.ArrayList;
import java.util.List;

public class PostCodeTable {
    public final String tableName = "postCodeTable";
    /**
     * readAll queries these names but reads every value by name through getColumnIndex, so the
     * order here does not matter.
     */
    private String[] columns = new String[]{
            BaseColumns._ID,
            "locationPostCode",
            "locationOutcode",
            "locationLat",
            "locationLong",
            "locationDistrict"
    };

    /**
     * Every data column is NOT NULL, so insert fails for a PostCode with a null postcode, outcode
     * or district. IF NOT EXISTS lets upgradeTable call createTable on a table that already
     * exists.
     */
    public final String createSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +

            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

            "locationPostCode" + " TEXT NOT NULL," +
            "locationOutcode" + " TEXT NOT NULL," +
            "locationLat" + " REAL NOT NULL," +
            "locationLong" + " REAL NOT NULL," +
            "locationDistrict" + " TEXT NOT NULL" +
            ");";


    /**
     * Returns the number of rows deleted: 1 when the id matched, 0 when it did not, and -1 when
     * delete threw.
     */
    private int deleteRow(int id) {
        int result = -1;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            result = database.delete(tableName, BaseColumns._ID + "='" + id + "'", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // Keeps at most 50 cached postcodes, removing the oldest rows first.
    private void trimToLimit() {
        try {
            List<PostCode> list = readAll();
            while (list.size() > 50) {
                // The head is dropped from the in-memory list only when a row was really deleted.
                // A result of 0 or -1 breaks the loop, because the list would otherwise never
                // shrink. With 52 rows, the two lowest ids are deleted and the loop stops at 50.
                if (deleteRow(list.get(0).rowID) > 0) {
                    list.remove(0);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<PostCode> readAll() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        List<PostCode> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Ascending _id puts the oldest row at index 0, which trimToLimit relies on.
            c = database.query(tableName, columns, null, null, null, null, BaseColumns._ID + " " + "ASC");
            int size = c.getCount();
            // On an empty table size is 0 and the loop never runs, so an empty list comes back. If
            // reading fails part-way, the rows read so far are still returned.
            c.moveToFirst();

            for (int i = 0; i < size; i++) {
                PostCode obj = new PostCode();
                obj.rowID = c.getInt(c.getColumnIndex(BaseColumns._ID));
                obj.postcode = c.getString(c.getColumnIndex("locationPostCode"));
                obj.outcode = c.getString(c.getColumnIndex("locationOutcode"));
                obj.admin_district = c.getString(c.getColumnIndex("locationDistrict"));
                obj.latitude = c.getDouble(c.getColumnIndex("locationLat"));
                obj.longitude = c.getDouble(c.getColumnIndex("locationLong"));

                list.add(obj);
                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return list;
    }

    public long insert(PostCode a_Obj) {
        long result = -1;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("locationPostCode", a_Obj.postcode);
            values.put("locationOutcode", a_Obj.outcode);
            values.put("locationDistrict", a_Obj.admin_district);
            values.put("locationLat", a_Obj.latitude);
            values.put("locationLong", a_Obj.longitude);

            // Holds the new row id, or -1 when the insert failed.
            result = database.insert(tableName, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Trimming runs even when the insert failed. The new row has the highest id, so it is not
        // the one removed.
        trimToLimit();
        return result;
    }

    @Nullable
    public PostCode findNearest(double lat, double lng) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        PostCode obj = null;
        Cursor c = null;
        // The longitude factor is computed in Java from the query latitude. At lat 51.5 cos² is
        // about 0.388, so one degree of longitude ranks like about 0.39 squared degrees of
        // latitude.
        try {


            // Orders by squared distance, with the longitude difference scaled by cos² of the latitude.
            String isExists = "SELECT * FROM " + tableName + " " +
                    "ORDER BY ((" + lat + " - " + "locationLat" + ")*(" + lat + "-" + "locationLat" + ")) + ((" + lng + " - " + "locationLong" + ")*(" +
                    lng + " - " + "locationLong" + ")*" + Math.pow(Math.cos((Math.PI * lat) / 180), 2) + ") ASC " +
                    "LIMIT 1";

            Logger.debug("isExists", isExists);

            // LIMIT 1 returns only the best-ranked row. On an empty table moveToFirst is false and
            // obj stays null.
            c = database.rawQuery(isExists, null);

            if (c.moveToFirst()) {
                obj = new PostCode();
                obj.rowID = c.getInt(c.getColumnIndex(BaseColumns._ID));
                obj.postcode = c.getString(c.getColumnIndex("locationPostCode"));
                obj.outcode = c.getString(c.getColumnIndex("locationOutcode"));
                obj.admin_district = c.getString(c.getColumnIndex("locationDistrict"));
                obj.latitude = c.getDouble(c.getColumnIndex("locationLat"));
                obj.longitude = c.getDouble(c.getColumnIndex("locationLong"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        if (obj != null) {
            // The provider string only labels a Location and plays no part in distanceTo.
            Location loc = new Location("");
            loc.setLatitude(lat);
            loc.setLongitude(lng);

            Location loc2 = new Location(obj.admin_district);
            loc2.setLatitude(obj.latitude);
            loc2.setLongitude(obj.longitude);

            float distanceInMeters = loc.distanceTo(loc2);

            // distanceTo gives metres on the Earth's ellipsoid. A cached postcode 300 m away is
            // discarded, so the caller sees no match.
            if (distanceInMeters > 250) {
                obj = null;
            }
        }

        return obj;
    }

    /**
     * Rebuilds the table with the current createSql while keeping data in the columns that the old
     * and new schemas share.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            PostCodeTable table = new PostCodeTable();
            // This creates the table first, so the rename below has something to rename even on a
            // fresh database.
            table.createTable(db);
            db.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
            ArrayList<String> columns = helper.getTableColumns(db, tableName);
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
            // From the rename until the copy finishes, the real table has no data. A failure in
            // that window makes the catch call helper.restoreTable. A failure while dropping the
            // temp table does not.
            copyPending = true;
            table.createTable(db);
            // retainAll keeps only the old column names that still exist, so dropped columns are
            // not copied and new ones get their defaults.
            columns.retainAll(helper.getTableColumnsNoRows(db, tableName));
            String cols = helper.join(columns, ",");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", tableName, cols, cols, tableName));
            copyPending = false;
            db.execSQL("DROP TABLE temp_" + tableName);
        } catch (Exception e) {
            e.printStackTrace();
            if (copyPending)
                helper.restoreTable(db, tableName);
        }
    }


    public void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createSql);
    }
}
