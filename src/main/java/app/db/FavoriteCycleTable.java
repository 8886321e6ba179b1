package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dortenex.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.SantanderCycle;

import java.util.ArrayList;

/**
 * Favourite cycle docking stations, one row per station id. Live bike counts are not stored; the
 * favourites list loads them by id.
 */
public class FavoriteCycleTable {

    public final String tableName = "FavoriteCycleTable";
    private String[] columns = new String[]{
            "_id",
            "cycle_id",
            "commonName",
            "placeType",
            "url",
            "lat",
            "lon",
    };

    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "cycle_id" + " TEXT NOT NULL," +
            "commonName" + " TEXT," +
            "placeType" + " TEXT," +
            "url" + " TEXT," +
            "lat" + " REAL," +
            "lon" + " REAL" +
            ");";

    /**
     * Saving a station twice keeps one row: the older one is removed first.
     */
    public void save(SantanderCycle cycle) {
        try {
            delete2(cycle);
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("cycle_id", cycle.id);
            values.put("commonName", cycle.commonName);
            values.put("placeType", cycle.placeType);
            values.put("url", cycle.url);
            values.put("lat", cycle.lat);
            values.put("lon", cycle.lon);
            db.insert(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void delete2(SantanderCycle cycle) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, "cycle_id=?", new String[]{String.valueOf(cycle.id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A query error also reports false.
     */
    public boolean exists(SantanderCycle cycle) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.query(tableName, columns, "cycle_id=?", new String[]{String.valueOf(cycle.id)}, null, null, null);
            exists = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Newest first. Returns the rows read so far on failure.
     */
    public ArrayList<SantanderCycle> getAll() {
        ArrayList<SantanderCycle> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.query(tableName, columns, null, null, null, null, "_id DESC");
            int size = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < size; i++) {
                SantanderCycle cycle = new SantanderCycle();
                cycle.id = cursor.getString(cursor.getColumnIndex("cycle_id"));
                cycle.commonName = cursor.getString(cursor.getColumnIndex("commonName"));
                cycle.placeType = cursor.getString(cursor.getColumnIndex("placeType"));
                cycle.url = cursor.getString(cursor.getColumnIndex("url"));
                cycle.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                cycle.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                list.add(cycle);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Rebuilds the table on the current schema and copies the columns old and new share.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            FavoriteCycleTable table = new FavoriteCycleTable();
            table.createTable(db);
            db.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
            ArrayList<String> columns = helper.getTableColumns(db, tableName);
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
            table.createTable(db);
            columns.retainAll(helper.getTableColumnsNoRows(db, tableName));
            String cols = helper.join(columns, ",");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", tableName, cols, cols, tableName));
            db.execSQL("DROP TABLE temp_" + tableName);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }
}
