/*
 * Keeps alarm schedules in one SQLite table. Each row is found by its location ID, naptan ID and
 * route ID and holds start and end times, a repeat flag and a days JSON array stored as text.
 * Every method opens the database through DatabaseManager, and the single-row lookups all filter
 * on that same three-column match and read only the first matching row. insertScheduler deletes
 * any row with the same three values before inserting, so saving again replaces a schedule rather
 * than duplicating it. Each method catches its own exceptions and returns a default value instead
 * of throwing, and upgradeTable carries existing rows across schema changes.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.SchedulerData;

import app.ui.WeekDayAdapter;
import app.dortenex.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

public class SchedulerTable {

    /**
     * The three lookup columns carry no unique constraint, so at most one row per key holds only
     * because insertScheduler deletes first; sTime and eTime are written from longs and read back
     * with getLong.
     */
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS Schedulertable (_id INTEGER PRIMARY KEY AUTOINCREMENT,locationId TEXT,naptanId TEXT,locationName TEXT,isRepAlarm INTEGER,routeID TEXT NOT NULL,routeName TEXT,sTime TEXT NOT NULL,days TEXT NOT NULL,eTime TEXT NOT NULL);";
    public final String tableName = "Schedulertable";
    private final String SCHEDULER_ID = "_id";
    private final String ROUTE_ID = "routeID";
    private final String LOCATION_NAME = "locationName";
    private final String NAPTAN_ID = "naptanId";
    private final String LOCATION_ID = "locationId";
    private final String ROUTE_NAME = "routeName";
    private final String START_TIME = "sTime";
    private final String END_TIME = "eTime";
    private final String DAYS = "days";
    private final String IS_REPEAT_ALRM = "isRepAlarm";



    /**
     * Returns the new row's _id from SQLiteDatabase.insert, or -1 if that insert fails or anything
     * throws, for example a null days array at days.toString(). The delete runs as its own
     * statement before the insert, so an insert that fails after it leaves no row for that key.
     */
    public long insertScheduler(String routeID, String route_name,
                                String location_Name, String location_ID,
                                String naptan_ID, final long sTime, final long eTime,
                                boolean isRepeatAlarm, JSONArray days) {
        try {
            // Clears any existing schedule for the same location, naptan and route so the insert
            // below takes its place.
            deleteBeforeInsert(location_ID,naptan_ID,routeID);
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final ContentValues mValues = new ContentValues();
            mValues.put(START_TIME, sTime);
            mValues.put(END_TIME, eTime);
            mValues.put(LOCATION_ID, location_ID);
            mValues.put(LOCATION_NAME, location_Name);
            mValues.put(NAPTAN_ID, naptan_ID);
            mValues.put(ROUTE_ID, routeID);
            mValues.put(ROUTE_NAME, route_name);
            // Stored as 1 or 0; the readers treat only 1 as true.
            mValues.put(IS_REPEAT_ALRM, (isRepeatAlarm ? 1 : 0));
            // Saved as the array's JSON text, which getAllSchedulers and getScheduler parse back
            // with new JSONArray.
            mValues.put(DAYS, days.toString());
            return mDb.insert(tableName, null, mValues);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Its row count is discarded by insertScheduler.
     */
    private int deleteBeforeInsert(String locationId, String naptanId, String routeId) {
        return deleteScheduler(locationId, naptanId, routeId);
    }

    /**
     * Rewrites times and days of rows matching the three key values and leaves location name,
     * route name and the repeat flag unchanged. Returns the number of rows changed, which is 0
     * when none match or on any exception. The key values written equal those in the WHERE clause,
     * so a row's key never changes here.
     */
    public int updateScheduler(String routeID, String location_ID,
                               String naptan_ID, final long sTime, final long eTime, JSONArray days) {
        int rowsAffected = 0;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final ContentValues mValues = new ContentValues();
            mValues.put(ROUTE_ID, routeID);
            mValues.put(LOCATION_ID, location_ID);
            mValues.put(NAPTAN_ID, naptan_ID);
            mValues.put(START_TIME, sTime);
            mValues.put(END_TIME, eTime);
            mValues.put(DAYS, days.toString());
            rowsAffected = mDb.update(tableName, mValues, "locationId = ? AND naptanId = ? AND routeID = ?",
                            new String[]{location_ID,naptan_ID, routeID});
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * Returns how many rows matched all three values and were removed, 0 when nothing matched or
     * on error.
     */
    public int deleteScheduler(String locationId, String naptanId, String routeId) {
        int rows = 0;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            rows = mDb.delete(tableName, "locationId = ? AND naptanId = ? AND routeID = ?", new String[]{locationId, naptanId, routeId});
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Builds one SchedulerData per row, counting rows via getCount. If a row throws, for example
     * on unparsable days JSON, the loop stops and the rows built so far are returned: a bad third
     * row yields a list of two.
     */
    public ArrayList<SchedulerData> getAllSchedulers() {
        Cursor schedulerCursor = null;
        ArrayList<SchedulerData> allSchedulers = new ArrayList<>();
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + ";";
            schedulerCursor = mDb.rawQuery(query, null);
            final int size = schedulerCursor.getCount();
            // On an empty table moveToFirst returns false, but size is then 0 so the loop reads
            // nothing.
            schedulerCursor.moveToFirst();
            for (int i = 0; i < size; i++) {
                SchedulerData mSchedulerData = new SchedulerData();
                mSchedulerData.schedulerID = schedulerCursor.getInt(schedulerCursor.getColumnIndex(SCHEDULER_ID));
                mSchedulerData.locationID = schedulerCursor.getString(schedulerCursor.getColumnIndex(LOCATION_ID));
                mSchedulerData.napTanID = schedulerCursor.getString(schedulerCursor.getColumnIndex(NAPTAN_ID));
                mSchedulerData.locationName = schedulerCursor.getString(schedulerCursor.getColumnIndex(LOCATION_NAME));
                mSchedulerData.routeID = schedulerCursor.getString(schedulerCursor.getColumnIndex(ROUTE_ID));
                mSchedulerData.routeName = schedulerCursor.getString(schedulerCursor.getColumnIndex(ROUTE_NAME));
                mSchedulerData.startTime = schedulerCursor.getLong(schedulerCursor.getColumnIndex(START_TIME));
                mSchedulerData.endTime = schedulerCursor.getLong(schedulerCursor.getColumnIndex(END_TIME));
                mSchedulerData.isRepeatAlarm = schedulerCursor.getInt(schedulerCursor.getColumnIndex(IS_REPEAT_ALRM)) == 1;
                // The stored text is parsed as a JSONArray and handed to
                // WeekDayAdapter.fromJsonArray; a null or malformed value throws into the catch
                // below.
                mSchedulerData.days = WeekDayAdapter.fromJsonArray(new JSONArray(schedulerCursor.getString(schedulerCursor.getColumnIndex(DAYS))));
                allSchedulers.add(mSchedulerData);
                schedulerCursor.moveToNext();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (schedulerCursor != null) {
                schedulerCursor.close();
            }
        }
        return allSchedulers;
    }

    /**
     * Returns the first matching row, or null when no row matches. If parsing days throws, the
     * object is still returned with every earlier field set and days left at its default, because
     * schedulerData is assigned before the fields are read.
     */
    public SchedulerData getScheduler(String locationId, String naptanId, String routeId) {
        Cursor schedulerCursor = null;
        SchedulerData schedulerData = null;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + " WHERE locationId = ? AND naptanId = ? AND routeID = ?;";
            schedulerCursor = mDb.rawQuery(query, new String[]{locationId, naptanId, routeId});
            if (schedulerCursor.moveToFirst()) {
                schedulerData = new SchedulerData();
                schedulerData.schedulerID = schedulerCursor.getInt(schedulerCursor.getColumnIndex(SCHEDULER_ID));
                schedulerData.locationID = schedulerCursor.getString(schedulerCursor.getColumnIndex(LOCATION_ID));
                schedulerData.napTanID = schedulerCursor.getString(schedulerCursor.getColumnIndex(NAPTAN_ID));
                schedulerData.locationName = schedulerCursor.getString(schedulerCursor.getColumnIndex(LOCATION_NAME));
                schedulerData.routeID = schedulerCursor.getString(schedulerCursor.getColumnIndex(ROUTE_ID));
                schedulerData.routeName = schedulerCursor.getString(schedulerCursor.getColumnIndex(ROUTE_NAME));
                schedulerData.startTime = schedulerCursor.getLong(schedulerCursor.getColumnIndex(START_TIME));
                schedulerData.endTime = schedulerCursor.getLong(schedulerCursor.getColumnIndex(END_TIME));
                schedulerData.isRepeatAlarm = schedulerCursor.getInt(schedulerCursor.getColumnIndex(IS_REPEAT_ALRM)) == 1;
                schedulerData.days = WeekDayAdapter.fromJsonArray(new JSONArray(schedulerCursor.getString(schedulerCursor.getColumnIndex(DAYS))));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (schedulerCursor != null) {
                schedulerCursor.close();
            }
        }
        return schedulerData;
    }

    /**
     * Only the repeat flag of the first match is read; false covers no match, a stored 0 and
     * errors alike.
     */
    public boolean isRepeatAlarm(String locationId, String naptanId, String routeId) {
        Cursor schedulerCursor = null;
        boolean isRepeat = false;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + " WHERE locationId = ? AND naptanId = ? AND routeID = ?;";
            schedulerCursor = mDb.rawQuery(query, new String[]{locationId, naptanId, routeId});
            if (schedulerCursor.moveToFirst()) {
                isRepeat = schedulerCursor.getInt(schedulerCursor.getColumnIndex(IS_REPEAT_ALRM)) == 1;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (schedulerCursor != null) {
                schedulerCursor.close();
            }
        }
        return isRepeat;
    }

    /**
     * Returns eTime of the first match, or -1 when none is found or on error.
     */
    public long getEndTime(String locationId, String naptanId, String routeId) {
        Cursor mCursor = null;
        long eTime = -1;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + " WHERE locationId = ? AND naptanId = ? AND routeID = ?;";
            mCursor = mDb.rawQuery(query, new String[]{locationId, naptanId, routeId});
            if (mCursor.moveToFirst()) {
                eTime = mCursor.getLong(mCursor.getColumnIndex(END_TIME));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return eTime;
    }

    public long getStartTime(String locationId, String naptanId, String routeId) {
        Cursor mCursor = null;
        // Unlike getEndTime the not-found value is 0, so a missing row looks the same as a stored
        // start time of 0.
        long eTime = 0;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + " WHERE locationId = ? AND naptanId = ? AND routeID = ?;";
            mCursor = mDb.rawQuery(query, new String[]{locationId, naptanId, routeId});
            if (mCursor.moveToFirst()) {
                eTime = mCursor.getLong(mCursor.getColumnIndex(START_TIME));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return eTime;
    }

    public int getScheduleId(String locationId, String naptanId, String routeId) {
        Cursor mCursor = null;
        // 0 signals no match or an error; AUTOINCREMENT ids generated on insert start at 1.
        int scheduleId = 0;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + " WHERE locationId = ? AND naptanId = ? AND routeID = ?;";
            mCursor = mDb.rawQuery(query, new String[]{locationId, naptanId, routeId});
            if (mCursor.moveToFirst()) {
                scheduleId = mCursor.getInt(mCursor.getColumnIndex(SCHEDULER_ID));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return scheduleId;
    }

    public boolean hasScheduler(String locationId, String naptanId, String routeId) {
        Cursor mCursor = null;
        boolean hasSchedule = false;
        try {
            final SQLiteDatabase mDb = DatabaseManager.getInstance().openDatabase();
            final String query = "SELECT * FROM " + tableName + " WHERE locationId = ? AND naptanId = ? AND routeID = ?;";
            mCursor = mDb.rawQuery(query, new String[]{locationId, naptanId, routeId});
            // moveToFirst succeeds exactly when at least one row matches.
            hasSchedule = mCursor.moveToFirst();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return hasSchedule;
    }

    public void createTable(SQLiteDatabase database) {
        // IF NOT EXISTS turns this into a no-op when the table already exists.
        database.execSQL(createTableSql);
    }

    // Recreates the table and copies over the columns shared with the old one.
    public void upgradeTable(SQLiteDatabase database, LocationDbHelper mLocationDbHelper) {
        // copyPending is true only between the rename and the finished copy, the span in which the
        // data exists solely in temp_Schedulertable and restoreTable is asked to recover it.
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            SchedulerTable table = new SchedulerTable();
            // Ensures the table exists before its columns are read and it is renamed, so an
            // install without it still upgrades.
            table.createTable(database);
            // Removes a temp table left by an earlier interrupted run so the rename cannot collide
            // with it.
            database.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
            // Holds the column list of the table as it exists before the rename.
            ArrayList<String> newsColunms = mLocationDbHelper.getTableColumns(database, tableName);
            database.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
            copyPending = true;
            table.createTable(database);
            // Keeps only names present in both old and new tables: old columns _id, routeID, sTime
            // plus one the new schema lacks reduce to _id, routeID, sTime, and columns only in the
            // new schema receive no copied value.
            newsColunms.retainAll(mLocationDbHelper.getTableColumnsNoRows(database, tableName));
            String colums = mLocationDbHelper.join(newsColunms, ",");

            // The same list on both sides makes each value land in the column of the same name.
            String insertSql = String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", tableName, colums, colums, tableName);
            database.execSQL(insertSql);
            // Cleared before the drop, because once the copy succeeded a failing drop must not
            // trigger a restore over the new table.
            copyPending = false;
            database.execSQL("DROP TABLE temp_" + tableName);
        } catch (Exception ex) {
            // The error is reported to Crashlytics and not rethrown, so the caller's upgrade goes
            // on.
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (copyPending)
                mLocationDbHelper.restoreTable(database, tableName);
        }
    }

}
