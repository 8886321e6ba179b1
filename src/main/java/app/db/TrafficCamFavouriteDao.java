/*
 * Converts TrafficCam objects to rows of the TrafficCamFavourites table and back, for the generic
 * favourites table it extends. values writes the camera's fields into same-named columns, read
 * rebuilds a camera from those columns, and key turns cam_id into the string the table matches
 * rows by. The public add, remove, check and list methods pass straight to the inherited saveItem,
 * deleteItem, hasItem and items.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelrera.dortenex.models.TrafficCam;

import java.util.ArrayList;

/**
 * Favourite traffic cameras, one row per cam_id, holding what the list, the map and the video
 * screen show.
 */
public class TrafficCamFavouriteDao extends FavouriteTable<TrafficCam> {

    public TrafficCamFavouriteDao() {
        // The column names here must match the names used in values and read; read looks each one
        // up with getColumnIndexOrThrow, so a column dropped here makes reading throw
        // IllegalArgumentException instead of returning a half-filled camera.
        super("TrafficCamFavourites", "cam_id", "available TEXT, corridor TEXT, location TEXT, currentView TEXT, "
                + "image TEXT, video TEXT, url TEXT, lat REAL, lng REAL");
    }

    @Override
    String key(TrafficCam cam) {
        // String.valueOf turns a null cam_id into the text "null" rather than throwing, so cameras
        // without an id all share that one key.
        return String.valueOf(cam.cam_id);
    }

    @Override
    ContentValues values(TrafficCam cam) {
        ContentValues values = new ContentValues();
        values.put("cam_id", cam.cam_id);
        values.put("available", cam.available);
        values.put("corridor", cam.corridor);
        values.put("location", cam.location);
        values.put("currentView", cam.currentView);
        values.put("image", cam.image);
        values.put("video", cam.video);
        values.put("url", cam.url);
        // lat and lng go into the REAL columns and come back through getDouble, so the coordinates
        // keep their numeric form.
        values.put("lat", cam.lat);
        values.put("lng", cam.lng);
        return values;
    }

    @Override
    TrafficCam read(Cursor cursor) {
        TrafficCam cam = new TrafficCam();
        cam.cam_id = cursor.getString(cursor.getColumnIndexOrThrow("cam_id"));
        cam.available = cursor.getString(cursor.getColumnIndexOrThrow("available"));
        cam.corridor = cursor.getString(cursor.getColumnIndexOrThrow("corridor"));
        cam.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
        cam.currentView = cursor.getString(cursor.getColumnIndexOrThrow("currentView"));
        cam.image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
        cam.video = cursor.getString(cursor.getColumnIndexOrThrow("video"));
        cam.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        cam.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        cam.lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
        return cam;
    }

    /** Saving a camera twice keeps one row: the older one is removed first. */
    public void addFavourite(TrafficCam cam) {
        saveItem(cam);
    }

    public void removeFavourite(TrafficCam cam) {
        deleteItem(cam);
    }

    public boolean isFavourite(TrafficCam cam) {
        return hasItem(cam);
    }

    public ArrayList<TrafficCam> getFavourites() {
        return items();
    }
}
