/*
 * Reads recently used locations from the caller's database into LocationInfo objects, most
 * recently inserted first. The extra _m, _a and lastAccessedAt columns are included as well as the
 * bus stop fields. An absent column gives an empty string, an empty list, 0, or "tfl" for the
 * source and _a. A failure part-way is sent to Crashlytics and printed, and the rows read so far
 * are returned.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.LocationInfo;

import java.util.ArrayList;

public class RecentLocationTable {

    ArrayList<LocationInfo> readAll(SQLiteDatabase a_DBObj) {
        ArrayList<LocationInfo> result = new ArrayList<>();

        Cursor c = null;
        try {
            // Rows are ordered by descending _id, which is insertion order, not by lastAccessedAt.
            c = a_DBObj.query("RecentLocationtable", null, null, null, null, null, "_id" + " " + "DESC");
            int size = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < size; i++) {
                LocationInfo obj = new LocationInfo();

                obj.mLocation_id = c.getColumnIndex("locationId") == -1 ? "" : c.getString(c.getColumnIndex("locationId"));
                obj.mNapTanId = c.getColumnIndex("naptanId") == -1 ? "" : c.getString(c.getColumnIndex("naptanId"));
                obj.mLocation_name = c.getColumnIndex("locationName") == -1 ? "" : c.getString(c.getColumnIndex("locationName"));
                obj.mSubtitle = c.getColumnIndex("locationSubtitle") == -1 ? "" : c.getString(c.getColumnIndex("locationSubtitle"));
                obj.mText = c.getColumnIndex("locationText") == -1 ? new ArrayList<>() : LocationInfo.valueOfmText(c.getString(c.getColumnIndex("locationText")));
                obj.mLatitude = c.getColumnIndex("locationLat") == -1 ? "" : c.getString(c.getColumnIndex("locationLat"));
                obj.mLongitude = c.getColumnIndex("locationLong") == -1 ? "" : c.getString(c.getColumnIndex("locationLong"));
                obj.mSPI = c.getColumnIndex("locationSPI") == -1 ? "" : c.getString(c.getColumnIndex("locationSPI"));
                obj.mHeading = c.getColumnIndex("locationHeading") == -1 ? "" : c.getString(c.getColumnIndex("locationHeading"));
                obj.src = c.getColumnIndex("src") == -1 ? "tfl" : c.getString(c.getColumnIndex("src"));
                obj.m = c.getColumnIndex("_m") == -1 ? "" : c.getString(c.getColumnIndex("_m"));
                // _a falls back to "tfl" and _m to an empty string, but only when the column is
                // absent; a NULL value in an existing column is not replaced.
                obj.a = c.getColumnIndex("_a") == -1 ? "tfl" : c.getString(c.getColumnIndex("_a"));
                // 0 marks a table without the lastAccessedAt column.
                obj.mLastAccessedAt = c.getColumnIndex("lastAccessedAt") == -1 ? 0 : c.getLong(c.getColumnIndex("lastAccessedAt"));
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
