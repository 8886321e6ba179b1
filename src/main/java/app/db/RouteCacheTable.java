/*
 * Caches one response string per line id, together with the time it was saved. getRoute first asks
 * isExpired; when the entry is stale or missing, it deletes the line's rows and returns null, and
 * only otherwise reads _res from the newest row. saveRoute deletes every row for the line before
 * inserting, so a successful save leaves exactly one row for it. upgradeTable rebuilds the table
 * under createTableSql and keeps every column that the old and new schemas share.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.dortenex.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RouteCacheTable {

    public final String tableName = "LineJourneyTableRoutes";
    /**
     * _id is not in the projection, but the queries can still order by it.
     */
    private String[] columns = new String[]{
            "_line_id",
            "_time_stamp",
            "_res",
    };

    /**
     * _res may be null, and getRoute then returns null, just as for a cache miss.
     */
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "_line_id" + " TEXT NOT NULL," +
            "_time_stamp" + " TEXT NOT NULL," +
            "_res" + " TEXT" +
            ");";

    /**
     * Deletes every row with this line id, not only the first match.
     */
    private void deleteByLineId(String lineId) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, "_line_id" + "=?", new String[]{String.valueOf(lineId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also returns true when no row exists or the query throws SQLException, so getRoute handles a
     * missing entry the same way as a stale one.
     */
    private boolean isExpired(String lineId) {
        Cursor cursor = null;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query(tableName, columns, "_line_id" + "=?", new String[]{String.valueOf(lineId)}, null, null, "_id" + " DESC");
            if (cursor.moveToFirst()) {
                // The timestamp, stored as text digits, is read back as a long. toDays truncates:
                // 691,200,000 ms is 8 days, which is more than 7, so the entry is expired; 7.9
                // days truncates to 7 and the entry stays fresh.
                long diff = System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("_time_stamp"));
                // Cached routes older than a week count as expired
                return TimeUnit.MILLISECONDS.toDays(diff) > 7;
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }

    public String getRoute(String lineId) {
        String res = null;
        Cursor cursor = null;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            // The expiry check comes first, so stale rows are removed before any read.
            if (isExpired(lineId)) {
                deleteByLineId(lineId);
                return null;
            }

            cursor = database.query(tableName, columns, "_line_id" + "=?", new String[]{String.valueOf(lineId)}, null, null, "_id" + " DESC");
            if (cursor.moveToFirst()) {
                res = cursor.getString(cursor.getColumnIndex("_res"));
            }

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return res;
    }

    /**
     * The insert result is ignored, so a failed save only leaves the line with no rows.
     */
    public void saveRoute(String lineRoute, String res) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            deleteByLineId(lineRoute);

            ContentValues mContentValues = new ContentValues();
            mContentValues.put("_line_id", lineRoute);
            mContentValues.put("_res", res);
            // Current time in milliseconds; the TEXT column stores it as digits, which isExpired
            // parses back with getLong.
            mContentValues.put("_time_stamp", System.currentTimeMillis());
            db.insert(tableName, null, mContentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            RouteCacheTable _table = new RouteCacheTable();

            // Make sure the table exists
            _table.createTable(db);

            // Removes a leftover temp table so the rename below does not collide.
            db.execSQL("DROP TABLE IF EXISTS " + "temp_" + "LineJourneyTableRoutes");

            // Rename old table
            ArrayList<String> _columns = helper.getTableColumns(db, "LineJourneyTableRoutes");
            db.execSQL("ALTER TABLE " + "LineJourneyTableRoutes" + " RENAME TO " + "temp_" + "LineJourneyTableRoutes");
            // From here on, a failure makes the catch call restoreTable.
            copyPending = true;

            //Recreate old table with newly added values
            _table.createTable(db);

            //Copy the data
            _columns.retainAll(helper.getTableColumnsNoRows(db, "LineJourneyTableRoutes"));
            // Only columns present in both the old and the recreated table are copied.
            String cols = helper.join(_columns, ",");

            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", _table.tableName, cols, cols, _table.tableName));
            copyPending = false;

            db.execSQL("DROP TABLE temp_" + "LineJourneyTableRoutes");
        } catch (Exception e) {
            // Errors are reported to Crashlytics and not rethrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            if (copyPending)
                helper.restoreTable(db, "LineJourneyTableRoutes");
        }
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }
}
