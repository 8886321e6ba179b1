package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.dortenex.Logger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.TrafficCam;

import java.util.ArrayList;

/**
 * Favourite traffic cameras, one row per cam_id, holding what the list, the map and the video
 * screen show.
 */
public class TrafficCamFavouriteDao {

    public final String tableName = "TrafficCamFavourites";
    private String[] columns = new String[]{
            "_id",
            "cam_id",
            "available",
            "corridor",
            "location",
            "currentView",
            "image",
            "video",
            "url",
            "lat",
            "lng",
    };

    public final String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "cam_id" + " TEXT NOT NULL," +
            "available" + " TEXT," +
            "corridor" + " TEXT," +
            "location" + " TEXT," +
            "currentView" + " TEXT," +
            "image" + " TEXT," +
            "video" + " TEXT," +
            "url" + " TEXT," +
            "lat" + " REAL," +
            "lng" + " REAL" +
            ");";

    /**
     * Saving a camera twice keeps one row: the older one is removed first.
     */
    public void addFavourite(TrafficCam cam) {
        try {
            removeFavourite(cam);
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("cam_id", cam.cam_id);
            values.put("available", cam.available);
            values.put("corridor", cam.corridor);
            values.put("location", cam.location);
            values.put("currentView", cam.currentView);
            values.put("image", cam.image);
            values.put("video", cam.video);
            values.put("url", cam.url);
            values.put("lat", cam.lat);
            values.put("lng", cam.lng);
            db.insert(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeFavourite(TrafficCam cam) {
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, "cam_id=?", new String[]{String.valueOf(cam.cam_id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A query error also reports false.
     */
    public boolean isFavourite(TrafficCam cam) {
        boolean isFavourite = false;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.query(tableName, columns, "cam_id=?", new String[]{String.valueOf(cam.cam_id)}, null, null, null);
            isFavourite = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isFavourite;
    }

    /**
     * Newest first. Returns the rows read so far on failure.
     */
    public ArrayList<TrafficCam> getFavourites() {
        ArrayList<TrafficCam> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            cursor = db.query(tableName, columns, null, null, null, null, "_id DESC");
            int size = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < size; i++) {
                TrafficCam cam = new TrafficCam();
                cam.cam_id = cursor.getString(cursor.getColumnIndex("cam_id"));
                cam.available = cursor.getString(cursor.getColumnIndex("available"));
                cam.corridor = cursor.getString(cursor.getColumnIndex("corridor"));
                cam.location = cursor.getString(cursor.getColumnIndex("location"));
                cam.currentView = cursor.getString(cursor.getColumnIndex("currentView"));
                cam.image = cursor.getString(cursor.getColumnIndex("image"));
                cam.video = cursor.getString(cursor.getColumnIndex("video"));
                cam.url = cursor.getString(cursor.getColumnIndex("url"));
                cam.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                cam.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
                list.add(cam);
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
            TrafficCamFavouriteDao table = new TrafficCamFavouriteDao();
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
