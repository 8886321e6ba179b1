/*
 * Maps SantanderCycle objects to and from rows of a FavouriteTable keyed by the cycle id as text.
 * The base class calls key, values and read, and the public save, delete, exists and getAll wrap
 * its helpers. Saving therefore replaces any row that has the same id.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelrera.dortenex.models.SantanderCycle;

import java.util.ArrayList;

/**
 * Favourite cycle docking stations, one row per station id. Live bike counts are not stored; the
 * favourites list loads them by id.
 */
public class FavoriteCycleTable extends FavouriteTable<SantanderCycle> {

    public FavoriteCycleTable() {
        // The base prepends _id and cycle_id (TEXT NOT NULL) to these five columns.
        super("FavoriteCycleTable", "cycle_id", "commonName TEXT, placeType TEXT, url TEXT, lat REAL, lon REAL");
    }

    @Override
    String key(SantanderCycle cycle) {
        // String.valueOf turns a null id into the text "null" for the delete and exists queries.
        return String.valueOf(cycle.id);
    }

    @Override
    ContentValues values(SantanderCycle cycle) {
        ContentValues values = new ContentValues();
        values.put("cycle_id", cycle.id);
        values.put("commonName", cycle.commonName);
        values.put("placeType", cycle.placeType);
        values.put("url", cycle.url);
        values.put("lat", cycle.lat);
        values.put("lon", cycle.lon);
        return values;
    }

    @Override
    SantanderCycle read(Cursor cursor) {
        SantanderCycle cycle = new SantanderCycle();
        // Columns are found by name, so their order in the create SQL doesn't matter. A missing
        // column throws, and items catches it and returns the rows read so far.
        cycle.id = cursor.getString(cursor.getColumnIndexOrThrow("cycle_id"));
        cycle.commonName = cursor.getString(cursor.getColumnIndexOrThrow("commonName"));
        cycle.placeType = cursor.getString(cursor.getColumnIndexOrThrow("placeType"));
        cycle.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        cycle.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        cycle.lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
        return cycle;
    }

    public void save(SantanderCycle cycle) {
        saveItem(cycle);
    }

    public void delete(SantanderCycle cycle) {
        deleteItem(cycle);
    }

    public boolean exists(SantanderCycle cycle) {
        return hasItem(cycle);
    }

    public ArrayList<SantanderCycle> getAll() {
        return items();
    }
}
