/*
 * Stores bus stop and tube line entries in one SQLite table, telling kinds apart by the StopType
 * code saved in the "type" column. Each public method opens the shared handle from DatabaseManager
 * and passes it to a private helper that takes the handle as an argument, so upgradeTable can
 * reuse the same helpers on the database it is given. Inserting a recent or searched entry first
 * deletes any row with the same id and then trims that type to a fixed size. Errors are reported
 * to FirebaseCrashlytics and not rethrown, so callers get an empty list, false, 0 or -1 instead.
 * upgradeTable rebuilds the table to the current schema and copies rows from older tables into it.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

import java.util.ArrayList;

import app.dortenex.Logger;
import app.dortenex.StopType;
import app.dortenex.TransitUtils;

/**
 * One instance holds no data beyond the constant schema strings, so several instances can be
 * created and all work on the same table.
 */
public class StopHistoryStore{


    /**
     * Projection used by the list and row-id queries; each value is read back by column name, so
     * the order here does not need to match the schema.
     */
    private String[] columnNames = {"_id", "locationId", "naptanId", "locationName", "locationSubtitle", "locationText", "locationLat", "locationLong", "locationSPI", "locationHeading", "locationOrder", "src", "_m", "_a", "_tid", "type", "lastAccessedAt"};
    /**
     * Every query, insert, update and delete in this class targets this table name, and
     * upgradeTable prefixes it with "temp_" for its working copy.
     */
    public final String tableName = "s_d";
    /**
     * IF NOT EXISTS lets createTable run on every upgrade without failing; locationLat and
     * locationLong are TEXT, and the readers convert them with getString or getDouble.
     */
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "locationId TEXT NOT NULL," +
            "locationName TEXT NOT NULL," +
            "naptanId TEXT," +
            "_tid TEXT," +
            "locationSubtitle TEXT," +
            "locationText TEXT," +
            "locationLat TEXT NOT NULL," +
            "locationLong TEXT NOT NULL," +
            "locationSPI TEXT," +
            "locationHeading TEXT," +
            "lastAccessedAt TEXT," +
            "src TEXT," +
            "_a TEXT," +
            "_m TEXT," +
            "type TEXT NOT NULL," +
            "locationOrder TEXT);";

    /**
     * Writes one LocationInfo row; when locationOrder is true the object's own mLastAccessedAt is
     * kept, otherwise the current time in milliseconds is stored.
     */
    private void insertLocation(SQLiteDatabase db, LocationInfo LocationObject, StopType type,boolean locationOrder) {


        try {

            // Only recent and searched bus stops are deduplicated and capped, so a favourite type
            // can hold several rows for the same id.
            if (type == StopType.BUS_STOP_RECENT || type == StopType.BUS_STOP_SEARCH) {

                // Removing the old row first means a re-added stop gets a new, higher _id and
                // moves to the top of the _id DESC listing instead of appearing twice.
                deleteLocation(db, LocationObject.mLocation_id,LocationObject.mNapTanId, type);

                // Trimming runs after the duplicate is removed, so the stop being re-added does
                // not count toward the cap.
                trimLocations(db, type);
            }

            ContentValues values = new ContentValues();
            values.put("locationId", LocationObject.mLocation_id);
            values.put("naptanId", LocationObject.mNapTanId);
            values.put("locationName", TransitUtils.getLocationDisplayName(LocationObject));
            values.put("locationSubtitle", LocationObject.mSubtitle);
            // The text list is flattened to one string here and rebuilt with
            // LocationInfo.valueOfmText when read back in queryLocations.
            values.put("locationText", LocationInfo.mTextToString(LocationObject.mText));
            values.put("locationLat", LocationObject.mLatitude);
            values.put("locationLong", LocationObject.mLongitude);
            values.put("locationSPI", LocationObject.mSPI);
            values.put("locationHeading", LocationObject.mHeading);
            values.put("src",LocationObject.src);
            values.put("_a",LocationObject.a);
            values.put("_m",LocationObject.m);
            values.put("type", type.getCode());
            // Migration passes true so imported rows keep their old timestamps; addLocation passes
            // false so a new entry is stamped with the current time.
            values.put("lastAccessedAt", locationOrder ? LocationObject.mLastAccessedAt : System.currentTimeMillis());
            db.insert(tableName, null, values);
        }
        catch (Exception e){
            // Failures are recorded and swallowed, so addLocation gives its caller no sign that
            // the insert did not happen.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Inserts through the shared database handle and always stamps lastAccessedAt with the current
     * time.
     */
    public void addLocation(LocationInfo LocationObject,
                            StopType type) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        insertLocation(db, LocationObject, type, false);
    }

    /**
     * Writes one TubeLine row and returns the new row id, or -1 when an exception is caught.
     */
    private long insertTubeLine(SQLiteDatabase db,
                                TubeLine tubeLine,
                                StopType stopType, boolean saveOrder) {

        try {


            // Only the two recent tube types are deduplicated and capped; TUBE_STOP_FAV rows are
            // inserted as they come.
            if (stopType == StopType.TUBE_STOP_RECENT || stopType == StopType.TUBE_STOP_RECENT_SEARCHED) {
                deleteTubeLine(db, tubeLine, stopType);
                trimTubeLines(db, stopType);
            }

            ContentValues values = new ContentValues();
            // The tube id is written to both naptanId and locationId: lookups here use naptanId,
            // and locationId is NOT NULL in the schema.
            values.put("naptanId", tubeLine.id);
            values.put("locationId", tubeLine.id);
            values.put("locationName", tubeLine.name);
            values.put("_m", tubeLine.modes);
            values.put("locationLat", tubeLine.lat);
            values.put("locationLong", tubeLine.lng);
            values.put("locationText", LocationInfo.mTextToString(tubeLine.routes));
            values.put("type", stopType.getCode());
            values.put("_tid", tubeLine.tid);
            values.put("_a", tubeLine.a);
            values.put("src",tubeLine.src);
            // saveOrder true keeps the timestamp carried by the TubeLine, as migration needs;
            // false uses the current time.
            values.put("lastAccessedAt", saveOrder ? tubeLine.lastAccessedAt : System.currentTimeMillis());
            return db.insert(tableName, null, values);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Reached only when an exception was caught above, since the try block returns the insert
        // result.
        return -1;
    }


    /**
     * Returns the row id from insertTubeLine, which is -1 when the insert failed inside the catch.
     */
    public long addTubeLine(TubeLine tubeLine,
                            StopType stopType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        return insertTubeLine(db, tubeLine, stopType, false);
    }

    /**
     * Deletes every row of the given type that matches the id, using the same
     * locationId-or-naptanId choice as deleteLocation.
     */
    public void removeLocation(String locationid,
                               String naptan,
                               StopType types) {


        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        deleteLocation(db, locationid,naptan, types);
    }

    /**
     * Deletes all rows of one type that match the location, so duplicates of a favourite are
     * removed together.
     */
    private void deleteLocation(SQLiteDatabase db,
                                String locationid,
                                String naptan,
                                StopType types) {

        try {
            // A non-empty locationId takes priority; for example locationId "" with naptan "X"
            // deletes by naptanId "X", and a null locationId falls to the naptanId branch too.
            if (!TextUtils.isEmpty(locationid))
                db.delete(tableName, "locationId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(locationid)});
            else
                db.delete(tableName, "naptanId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(naptan)});
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Moves a migrated legacy table out of the way, unless that was already done
    private void renameTable(SQLiteDatabase db, LocationDbHelper locationDbHelper, String tbl) {

        if (!locationDbHelper.tableExists(db, "tmp_" + tbl)) {
            db.execSQL("ALTER TABLE " + tbl + " RENAME TO " + "tmp_" + tbl);
        }

    }

    /**
     * Returns every row of one type as LocationInfo objects, newest _id first; on an exception it
     * returns whatever rows were read before the failure.
     */
    private ArrayList<LocationInfo> queryLocations(SQLiteDatabase db,
                                                   StopType types) {

        ArrayList<LocationInfo> mLocationList = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Sorting by _id DESC orders by insertion, not by lastAccessedAt, and the trim helpers
            // depend on that order to find the oldest rows.
            cursor = db.query(tableName, columnNames, "type" + "=" +  "'" + types.getCode() + "'", null, null, null, "_id DESC");
            int tableSize = cursor.getCount();
            // The loop runs getCount times and advances with moveToNext, so an empty result skips
            // the loop and returns an empty list.
            cursor.moveToFirst();


            for (int j = 0; j < tableSize; j++) {
                LocationInfo LocationInfo = new LocationInfo();
                LocationInfo.mLocation_id = cursor.getString(cursor.getColumnIndex("locationId"));
                LocationInfo.mNapTanId = cursor.getString(cursor.getColumnIndex("naptanId"));
                LocationInfo.mLocation_name = cursor.getString(cursor.getColumnIndex("locationName"));
                LocationInfo.mSubtitle = cursor.getString(cursor.getColumnIndex("locationSubtitle"));
                LocationInfo.mText = LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex("locationText")));
                LocationInfo.mLatitude = cursor.getString(cursor.getColumnIndex("locationLat"));
                LocationInfo.mLongitude = cursor.getString(cursor.getColumnIndex("locationLong"));
                LocationInfo.mSPI = cursor.getString(cursor.getColumnIndex("locationSPI"));
                LocationInfo.mHeading = cursor.getString(cursor.getColumnIndex("locationHeading"));
                LocationInfo.src = cursor.getString(cursor.getColumnIndex("src"));
                // Rows written before the src column existed read back as null or empty, and they
                // get the default "tfl" here.
                if (TextUtils.isEmpty(LocationInfo.src)) {
                    LocationInfo.src = "tfl";
                }
                LocationInfo.m = cursor.getString(cursor.getColumnIndex("_m"));
                // Unlike the other columns this uses getColumnIndexOrThrow, so a missing "_a"
                // column throws and is caught below, ending the read early.
                LocationInfo.a = cursor.getString(cursor.getColumnIndexOrThrow("_a"));
                // lastAccessedAt is declared TEXT, but the value stored is a long, so it is read
                // back with getLong.
                LocationInfo.mLastAccessedAt = cursor.getLong(cursor.getColumnIndex("lastAccessedAt"));
                mLocationList.add(LocationInfo);
                cursor.moveToNext();

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mLocationList;
    }

    /**
     * Same query and order as queryLocations, but each row is mapped to a TubeLine whose id comes
     * from naptanId.
     */
    private ArrayList<TubeLine> queryTubeLines(SQLiteDatabase db,
                                               StopType stopType) {
        ArrayList<TubeLine> tubeLineArrayList = new ArrayList<>();

        Cursor cursor = null;
        // Only SQLException is caught here, so other runtime exceptions from the cursor reach the
        // caller, including trimTubeLines and insertTubeLine.
        try {
            cursor = db.query(tableName, columnNames, "type" + "=" +  "'" + stopType.getCode() + "'", null, null, null, "_id DESC");

            int tableSize = cursor.getCount();

            cursor.moveToFirst();


            for (int j = 0; j < tableSize; j++) {

                TubeLine tubeLine = new TubeLine();
                tubeLine.id = cursor.getString(cursor.getColumnIndex("naptanId"));
                tubeLine.name = cursor.getString(cursor.getColumnIndex("locationName"));
                tubeLine.modes = cursor.getString(cursor.getColumnIndex("_m"));
                // Coordinates are stored in TEXT columns, and getDouble converts them back to
                // numbers.
                tubeLine.lat = cursor.getDouble(cursor.getColumnIndex("locationLat"));
                tubeLine.lng = cursor.getDouble(cursor.getColumnIndex("locationLong"));
                tubeLine.routes = LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex("locationText")));
                tubeLine.lastAccessedAt = cursor.getLong(cursor.getColumnIndex("lastAccessedAt"));
                tubeLine.tid = cursor.getString(cursor.getColumnIndex("_tid"));
                tubeLine.a = cursor.getString(cursor.getColumnIndex("_a"));
                tubeLine.src = cursor.getString(cursor.getColumnIndex("src"));
                if (TextUtils.isEmpty(tubeLine.src)) {
                    tubeLine.src = "tfl";
                }
                tubeLineArrayList.add(tubeLine);


                cursor.moveToNext();


            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tubeLineArrayList;
    }

    // Keeps only the 50 newest entries of the given type
    private void trimLocations(SQLiteDatabase db,
                               StopType type) {

        // The list is newest first, so index 50 is the 51st row and the first one past the cap of
        // 50 that the existing comment describes.
        ArrayList<LocationInfo> mLocationList = queryLocations(db, type);
        while (mLocationList != null && mLocationList.size() > 50) {
            // deleteLocation removes every row with that id and type, and the local list is
            // shortened by one; for example 53 rows give three passes, dropping indices 50 to 52
            // in turn.
            deleteLocation(db, mLocationList.get(50).mLocation_id,mLocationList.get(50).mNapTanId, type);
            mLocationList.remove(50);
        }
    }

    /**
     * Returns rows of the given type newest first, or an empty list if none match or the query
     * fails.
     */
    public ArrayList<LocationInfo> getLocations(StopType types) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        return queryLocations(db, types);
    }

    public ArrayList<TubeLine> getTubeLines(
            StopType type) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        return queryTubeLines(db, type);
    }

    /**
     * Returns true when at least one row of the given type matches; lookup errors are recorded and
     * give false.
     */
    public boolean isLocationSaved(String locationId,String naptanId,
                                   StopType types) {
        boolean isSaved = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            // Uses the same rule as deleteLocation: match by locationId when it is non-empty,
            // otherwise by naptanId.
            if (!TextUtils.isEmpty(locationId))
                cursor = db.query(tableName, null, "locationId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(locationId)}, null, null, null);
            else
                cursor = db.query(tableName, null, "naptanId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(naptanId)}, null, null, null);

            int size = cursor.getCount();
            if (size > 0) {
                isSaved = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSaved;

    }

    /**
     * Tube lines are matched only on naptanId, which holds tubeLine.id, within the given type.
     */
    public boolean isTubeLineSaved(TubeLine tubeLine,
                                   StopType stopType) {

        boolean isSaved = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;

        try {

            cursor = db.query(tableName, null, "naptanId=? AND type='" + stopType.getCode() + "'", new String[]{String.valueOf(tubeLine.id)}, null, null, null);

            // moveToFirst returns true only if the cursor holds at least one row, which is enough
            // to count the line as saved.
            if (cursor.moveToFirst()) {
                isSaved = true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return isSaved;
    }

    /**
     * Returns how many rows were deleted, which is 0 when nothing matched or the delete failed.
     */
    public int removeTubeLine(TubeLine tubeLine,
                              StopType stopType) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        return deleteTubeLine(db, tubeLine, stopType);
    }

    /**
     * Deletes every row of the type whose naptanId equals tubeLine.id and returns the row count
     * from SQLiteDatabase.delete.
     */
    private int deleteTubeLine(SQLiteDatabase db,
                               TubeLine tubeLine,
                               StopType stopType) {


        try {
            return db.delete(tableName, "naptanId=? AND type='" + stopType.getCode() + "'", new String[]{String.valueOf(tubeLine.id)});
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Reached only after a caught exception, so the caller cannot tell a failed delete from a
        // delete that matched no rows.
        return 0;
    }

    // Keeps only the 50 newest entries of the given type
    private void trimTubeLines(SQLiteDatabase db,
                               StopType stopType) {

        // queryTubeLines returns newest first, so index 50 is always the first tube line past the
        // cap.
        ArrayList<TubeLine> tubeLineArrayList = queryTubeLines(db, stopType);

        while (tubeLineArrayList != null && tubeLineArrayList.size() > 50) {
            deleteTubeLine(db, tubeLineArrayList.get(50), stopType);
            tubeLineArrayList.remove(50);
        }
    }

    /**
     * Returns the _id of the first row of the type matching tubeLine.id, or -1 when there is no
     * match or the query fails.
     */
    private int getTubeRowId(TubeLine tubeLine,
                             StopType stopType){

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try{
            cursor = db.query(tableName, null, "naptanId=? AND type='" + stopType.getCode() + "'", new String[]{String.valueOf(tubeLine.id)}, null,
                    null, null);
            // With no match moveToFirst is false and the method falls through to the -1 return.
            if(cursor.moveToFirst()) {
                int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                return rowId;
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;

    }

    /**
     * Looks up the _id of a location row by locationId and type only; naptanId is not consulted
     * here.
     */
    private int getRowId(String id,
                             StopType types){

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = null;
        try{
            cursor = db.query(tableName, columnNames, "locationId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(id)}, null,
                    null, null);

            // The result of moveToFirst is not checked, so with no match the getInt call below
            // throws, and the catch turns that into the -1 return.
            cursor.moveToFirst();

            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

            return rowId;
        }catch (Exception e) {
            // This lookup prints its failure but does not report it to Crashlytics, unlike the
            // other methods in this class.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;

    }

    /**
     * Sets lastAccessedAt to the current time on every row of the type with this locationId; a
     * missing row makes the update a no-op.
     */
    public void touchLocation(String locationId,
                              StopType types){
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            ContentValues values = new ContentValues();
            values.put("lastAccessedAt", System.currentTimeMillis());

            db.update(tableName, values, "locationId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(locationId)});
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same as touchLocation, but matches on naptanId for entries saved without a locationId.
     */
    public void touchLocationByNaptan(String naptanId,
                              StopType types){
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            ContentValues values = new ContentValues();
            values.put("lastAccessedAt", System.currentTimeMillis());


            db.update(tableName, values, "naptanId=? AND type='" + types.getCode() + "'", new String[]{String.valueOf(naptanId)});
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every column of one location row, found by locationId and type, with the caller's
     * lastAccessedAt, so the caller sets the timestamp instead of the current time.
     */
    public void updateLocation(LocationInfo locationInfo,
                               long lastAccessedAt,StopType type){

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // A rowId of -1 means no row was found; AUTOINCREMENT ids start at 1, so the update
            // below then matches no row.
            int rowId = getRowId(locationInfo.mLocation_id,type);

            Logger.debug("swapItems", "rowId : " + rowId);

            ContentValues values = new ContentValues();
            values.put("locationId", locationInfo.mLocation_id);
            values.put("naptanId", locationInfo.mNapTanId);
            values.put("locationName", locationInfo.mLocation_name);
            values.put("locationSubtitle", locationInfo.mSubtitle);
            values.put("locationText", LocationInfo.mTextToString(locationInfo.mText));
            values.put("locationLat", locationInfo.mLatitude);
            values.put("locationLong", locationInfo.mLongitude);
            values.put("locationSPI", locationInfo.mSPI);
            values.put("locationHeading", locationInfo.mHeading);
            values.put("src",locationInfo.src);
            values.put("_m", locationInfo.m);
            values.put("type", type.getCode());
            values.put("_a",locationInfo.a);
            values.put("lastAccessedAt", lastAccessedAt);

            // Only the single row with this _id is changed, even if other rows share the same
            // locationId and type.
            db.update(tableName, values, "_id = ?", new String[]{String.valueOf(rowId)});
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Sets lastAccessedAt on a tube row to the caller's value; the row is always looked up as
     * TUBE_STOP_FAV whatever list the line came from.
     */
    public void touchTubeLine(TubeLine tubeLine,
                              long lastAccessedAt){


        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            int rowId = getTubeRowId(tubeLine,StopType.TUBE_STOP_FAV);

            Logger.debug("swapItems", "rowId : " + rowId);

            ContentValues values = new ContentValues();
            values.put("lastAccessedAt", lastAccessedAt);

            // With rowId -1 from a failed lookup, this update matches no row and changes nothing.
            db.update(tableName, values, "_id = ?", new String[]{String.valueOf(rowId)});
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the stored details of a tube line without touching its type, src or
     * lastAccessedAt.
     */
    public void updateTubeLine(TubeLine tubeLine) {

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            ContentValues values = new ContentValues();
            values.put("naptanId", tubeLine.id);
            values.put("locationId", tubeLine.id);
            values.put("locationName", tubeLine.name);
            values.put("_m", tubeLine.modes);
            values.put("locationLat", tubeLine.lat);
            values.put("locationLong", tubeLine.lng);
            values.put("locationText", LocationInfo.mTextToString(tubeLine.routes));
            values.put("_tid", tubeLine.tid);
            values.put("_a", tubeLine.a);

            // The where clause has no type condition, so the new values go to every row with this
            // naptanId, whether favourite, recent or searched.
            db.update(tableName, values, "naptanId=?", new String[]{String.valueOf(tubeLine.id)});
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs in two independent phases: it rebuilds this table to the current schema, then imports
     * rows from older tables; a failure in the first phase still lets the second run.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper locationDbHelper) {

        boolean copyPending = false;
        try {

            Logger.debug(this.getClass().getName(), "upgradeTable");

            // createTable here ensures the table exists before it is renamed, so the ALTER below
            // also works on a first install.
            StopHistoryStore dao = new StopHistoryStore();
            dao.createTable(db);
            // Drops a temp table left by an earlier interrupted upgrade, since the rename below
            // would fail if that name were taken.
            db.execSQL("DROP TABLE IF EXISTS " + "temp_" + this.tableName);

            // Columns are read before the rename, so this list describes the old schema.
            ArrayList<String> locationColumns = locationDbHelper.getTableColumns(db, this.tableName);

            db.execSQL("ALTER TABLE " + this.tableName + " RENAME TO " + "temp_" + this.tableName);
            // From here until the copy finishes the data lives only in the temp table, which is
            // why the catch uses this flag to decide whether to call restoreTable.
            copyPending = true;
            dao.createTable(db);
            // Creates the table again with the current schema, then reads its columns for
            // comparison.
            ArrayList<String> newLocationColumns = locationDbHelper.getTableColumnsNoRows(db, this.tableName);
            // Keeping only columns present in both schemas lets the copy work in either direction;
            // for example an old table without "_tid" copies every other column and leaves _tid
            // NULL.
            locationColumns.retainAll(newLocationColumns);

            String cols = locationDbHelper.join(locationColumns, ",");
            // The same column list is used for both INSERT and SELECT, so each value lands in the
            // column of the same name.
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", this.tableName, cols, cols, "temp_" + this.tableName));
            // The flag is cleared before the drop, so a failure while dropping the temp table does
            // not trigger a restore over the copied data.
            copyPending = false;
            db.execSQL("DROP TABLE " + "temp_" + this.tableName);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // restoreTable is called only when the failure happened between the rename and the end
            // of the copy.
            if (copyPending)
                locationDbHelper.restoreTable(db, this.tableName);
        }

        // The migration phase has its own try, so one failing legacy table stops the tables after
        // it but leaves the schema rebuild above intact.
        try{

            // Each legacy table is imported only while it still has its old name, because
            // renameTable moves it to a "tmp_" name once its rows are copied.
            if(locationDbHelper.tableExists(db,"Locationtable")){
                LocationInfoReader reader = new LocationInfoReader();
                ArrayList<LocationInfo> tableSize = reader.getAllLocations(db);
                for (int i = 0; i < tableSize.size(); i++) {

                    // Legacy rows with no "a" or src value are given "tfl", the same default the
                    // readers apply to src.
                    if (TextUtils.isEmpty(tableSize.get(i).a)) {
                        tableSize.get(i).a = "tfl";
                    }
                    if (TextUtils.isEmpty(tableSize.get(i).src)) {
                        tableSize.get(i).src = "tfl";
                    }

                    // Passing true keeps each row's original lastAccessedAt; favourites are not
                    // deduplicated, so every legacy row is inserted.
                    insertLocation(db, tableSize.get(i),StopType.BUS_STOP_FAV,true);
                }

                // The legacy table is renamed only after all of its rows are inserted, so an
                // exception in the loop leaves it under its original name.
                renameTable(db, locationDbHelper, "Locationtable");
            }

            // Recent stops go through insertLocation with BUS_STOP_RECENT, so they are
            // deduplicated and capped at 50 while being imported.
            if(locationDbHelper.tableExists(db,"RecentLocationtable")){
                RecentLocationTable reader = new RecentLocationTable();
                ArrayList<LocationInfo> tableSize = reader.readAll(db);
                for (int i = 0; i < tableSize.size(); i++) {

                    if (TextUtils.isEmpty(tableSize.get(i).a)) {
                        tableSize.get(i).a = "tfl";
                    }
                    if (TextUtils.isEmpty(tableSize.get(i).src)) {
                        tableSize.get(i).src = "tfl";
                    }

                    insertLocation(db, tableSize.get(i),StopType.BUS_STOP_RECENT,true);
                }

                renameTable(db, locationDbHelper, "RecentLocationtable");
            }

            // Searched stops are imported as BUS_STOP_SEARCH, with the same deduplication and cap
            // as recent stops.
            if(locationDbHelper.tableExists(db,"RecentSearchedBusStopsDatabase")){
                RecentBusStopTable reader = new RecentBusStopTable();
                ArrayList<LocationInfo> tableSize = reader.readAll(db);
                for (int i = 0; i < tableSize.size(); i++) {

                    if (TextUtils.isEmpty(tableSize.get(i).a)) {
                        tableSize.get(i).a = "tfl";
                    }
                    if (TextUtils.isEmpty(tableSize.get(i).src)) {
                        tableSize.get(i).src = "tfl";
                    }

                    insertLocation(db, tableSize.get(i),StopType.BUS_STOP_SEARCH,true);
                }

                renameTable(db, locationDbHelper, "RecentSearchedBusStopsDatabase");
            }

            // One legacy tube table holds all three tube lists, so it is read once per StopType
            // and renamed only after all three are imported.
            if(locationDbHelper.tableExists(db,"TubeTimesTable")){


                TubeTimesDao tubeTimesDao = new TubeTimesDao();


                // The legacy DAO is given the upgrade's database handle rather than opening its
                // own through DatabaseManager.
                ArrayList<TubeLine> favTubeLines = tubeTimesDao.getTubeLines(db,StopType.TUBE_STOP_FAV);
                for (int i = 0; i < favTubeLines.size(); i++) {

                    if (TextUtils.isEmpty(favTubeLines.get(i).a)) {
                        favTubeLines.get(i).a = "tfl";
                    }
                    if (TextUtils.isEmpty(favTubeLines.get(i).src)) {
                        favTubeLines.get(i).src = "tfl";
                    }

                    // Favourites are inserted without deduplication; the two recent lists below
                    // are deduplicated and trimmed by insertTubeLine.
                    insertTubeLine(db, favTubeLines.get(i), StopType.TUBE_STOP_FAV,true);
                }


                ArrayList<TubeLine> recentTubeLines = tubeTimesDao.getTubeLines(db,StopType.TUBE_STOP_RECENT);
                for (int i = 0; i < recentTubeLines.size(); i++) {

                    if (TextUtils.isEmpty(recentTubeLines.get(i).a)) {
                        recentTubeLines.get(i).a = "tfl";
                    }
                    if (TextUtils.isEmpty(recentTubeLines.get(i).src)) {
                        recentTubeLines.get(i).src = "tfl";
                    }

                    insertTubeLine(db, recentTubeLines.get(i), StopType.TUBE_STOP_RECENT,true);
                }


                ArrayList<TubeLine> recentTubeLinesSearched = tubeTimesDao.getTubeLines(db,StopType.TUBE_STOP_RECENT_SEARCHED);
                for (int i = 0; i < recentTubeLinesSearched.size(); i++) {

                    if (TextUtils.isEmpty(recentTubeLinesSearched.get(i).a)) {
                        recentTubeLinesSearched.get(i).a = "tfl";
                    }
                    if (TextUtils.isEmpty(recentTubeLinesSearched.get(i).src)) {
                        recentTubeLinesSearched.get(i).src = "tfl";
                    }

                    insertTubeLine(db, recentTubeLinesSearched.get(i), StopType.TUBE_STOP_RECENT_SEARCHED,true);
                }

                // Renaming last means the table is read for every tube type before it is moved
                // aside.
                renameTable(db, locationDbHelper, "TubeTimesTable");
            }
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Runs the CREATE TABLE IF NOT EXISTS statement, so calling it again when the table exists has
     * no effect.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }
}
