package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

import java.util.ArrayList;

import app.dortenex.StopType;

/**
 * Reads the legacy TubeTimesTable for the migration into s_d. Every column except type is
 * optional, so rows load even from tables that lack some columns.
 */
public class TubeTimesDao {

    /**
     * Rows of the given type in table order, so the migration keeps their order. A missing column
     * yields "", an empty route list or 0. Errors go to Crashlytics, and the rows read so far are
     * returned.
     */
    ArrayList<TubeLine> getTubeLines(SQLiteDatabase db, StopType type) {
        ArrayList<TubeLine> result = new ArrayList<>();

        Cursor c = null;
        try {
            c = db.query("TubeTimesTable", null, "type=?", new String[]{String.valueOf(type.getCode())}, null, null, null);
            int size = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < size; i++) {
                TubeLine obj = new TubeLine();
                obj.id = c.getColumnIndex("naptanId") == -1 ? "" : c.getString(c.getColumnIndex("naptanId"));
                obj.name = c.getColumnIndex("locationName") == -1 ? "" : c.getString(c.getColumnIndex("locationName"));
                obj.modes = c.getColumnIndex("_m") == -1 ? "" : c.getString(c.getColumnIndex("_m"));
                obj.lat = c.getColumnIndex("locationLat") == -1 ? 0 : c.getDouble(c.getColumnIndex("locationLat"));
                obj.lng = c.getColumnIndex("locationLong") == -1 ? 0 : c.getDouble(c.getColumnIndex("locationLong"));
                obj.routes = c.getColumnIndex("locationText") == -1 ? new ArrayList<>() : LocationInfo.valueOfmText(c.getString(c.getColumnIndex("locationText")));
                obj.tid = c.getColumnIndex("_tid") == -1 ? "" : c.getString(c.getColumnIndex("_tid"));
                obj.a = c.getColumnIndex("_a") == -1 ? "" : c.getString(c.getColumnIndex("_a"));
                obj.src = c.getColumnIndex("src") == -1 ? "" : c.getString(c.getColumnIndex("src"));
                obj.lastAccessedAt = c.getColumnIndex("lastAccessedAt") == -1 ? 0 : c.getLong(c.getColumnIndex("lastAccessedAt"));
                result.add(obj);
                c.moveToNext();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return result;
    }
}
