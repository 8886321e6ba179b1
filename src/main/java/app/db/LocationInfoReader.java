/*
 * Reads every row of Locationtable from a database the caller supplies and builds a LocationInfo
 * for each row. Older schemas are tolerated: a field takes a default value when its column is
 * absent. Unlike the table classes, this class never opens or closes the database itself.
 */
package app.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.LocationInfo;

import java.util.ArrayList;

public class LocationInfoReader {

    public LocationInfoReader() {
        super();
    }

    public ArrayList<LocationInfo> getAllLocations(SQLiteDatabase readableDatabase) {
        ArrayList<LocationInfo> locationList = new ArrayList<LocationInfo>();
        int recordCount = 0;
        Cursor cursor = null;
        try {
            // A null projection selects every column, so getColumnIndex returns -1 exactly for
            // columns this table does not have.
            cursor = readableDatabase.query("Locationtable", null, null, null, null, null, null);
            recordCount = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < recordCount; i++) {
                LocationInfo location = new LocationInfo();
                // A missing text column gives an empty string.
                location.mLocation_id = cursor.getColumnIndex("locationId") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationId"));
                location.mNapTanId = cursor.getColumnIndex("naptanId") == -1 ? "" : cursor.getString(cursor.getColumnIndex("naptanId"));
                location.mLocation_name = cursor.getColumnIndex("locationName") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationName"));
                location.mSubtitle = cursor.getColumnIndex("locationSubtitle") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationSubtitle"));
                // locationText is parsed into a list by LocationInfo.valueOfmText; if the column
                // is missing, the field gets an empty list.
                location.mText = cursor.getColumnIndex("locationText") == -1 ? new ArrayList<>() : LocationInfo.valueOfmText(cursor.getString(cursor.getColumnIndex("locationText")));
                location.mLatitude = cursor.getColumnIndex("locationLat") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationLat"));
                location.mLongitude = cursor.getColumnIndex("locationLong") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationLong"));
                location.mSPI = cursor.getColumnIndex("locationSPI") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationSPI"));
                location.mHeading = cursor.getColumnIndex("locationHeading") == -1 ? "" : cursor.getString(cursor.getColumnIndex("locationHeading"));
                // src and _a default to "tfl", not to an empty string.
                location.src = cursor.getColumnIndex("src") == -1 ? "tfl" : cursor.getString(cursor.getColumnIndex("src"));
                location.m = cursor.getColumnIndex("_m") == -1 ? "" : cursor.getString(cursor.getColumnIndex("_m"));
                location.a = cursor.getColumnIndex("_a") == -1 ? "tfl" : cursor.getString(cursor.getColumnIndex("_a"));
                // A missing lastAccessedAt column gives 0.
                location.mLastAccessedAt = cursor.getColumnIndex("lastAccessedAt") == -1 ? 0 : cursor.getLong(cursor.getColumnIndex("lastAccessedAt"));
                locationList.add(location);
                cursor.moveToNext();
            }
        } catch (SQLException sqlException) {
            FirebaseCrashlytics.getInstance().recordException(sqlException);
            sqlException.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // After a caught SQLException, this holds the rows read before the failure.
        return locationList;
    }
}
