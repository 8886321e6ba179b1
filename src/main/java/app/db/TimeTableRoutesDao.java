package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;



import java.util.concurrent.TimeUnit;

/**
 * Caches the raw routes response of each stop for the timetable and treats entries older than a
 * week as gone, as RouteCacheTable does for lines. RouteLineCache keeps its responses the same way
 * in a table of its own.
 */
public class TimeTableRoutesDao {

    public final String tableName;
    private String[] columns = new String[]{
            "_stop_id",
            "_time_stamp",
            "_res",
    };

    public final String createTableSql;

    public TimeTableRoutesDao() {
        this("TimeTableRoutes");
    }

    protected TimeTableRoutesDao(String tableName) {
        this.tableName = tableName;
        createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_stop_id" + " TEXT NOT NULL," +
                "_time_stamp" + " TEXT NOT NULL," +
                "_res" + " TEXT" +
                ");";
    }

    private void deleteByStopId(String stopId) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, "_stop_id" + "=?", new String[]{String.valueOf(stopId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No row or a query error counts as expired; expiry starts once 8 full days have passed.
     */
    private boolean isExpired(String stopId) {
        Cursor cursor = null;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            cursor = database.query(tableName, columns, "_stop_id" + "=?", new String[]{String.valueOf(stopId)}, null, null, "_id" + " DESC");
            if (cursor.moveToFirst()) {
                long diff = System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("_time_stamp"));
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

    /**
     * Returns null for a missing or expired entry, and also on a query error.
     */
    public String getRoute(String stopId) {
        String res = null;
        Cursor cursor = null;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            if (isExpired(stopId)) {
                deleteByStopId(stopId);
                return null;
            }

            cursor = database.query(tableName, columns, "_stop_id" + "=?", new String[]{String.valueOf(stopId)}, null, null, "_id" + " DESC");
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
     * Replaces any earlier entry for the stop and stamps it with the current time.
     */
    public void saveRoute(String stopId, String res) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            deleteByStopId(stopId);

            ContentValues mContentValues = new ContentValues();
            mContentValues.put("_stop_id", stopId);
            mContentValues.put("_res", res);
            mContentValues.put("_time_stamp", System.currentTimeMillis());
            db.insert(tableName, null, mContentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the table on the current schema and copies the columns old and new share.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        helper.rebuildTable(db, tableName, createTableSql);
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }
}
