/*
 * Stores one comma-separated route list per key in a two-column table whose key column is the
 * primary key. saveRoutes, deleteRoutes and loadRoutes replace a null or empty key with defKey, so
 * callers pass a fallback key along with an optional specific one. saveRoutes replaces a row by
 * checking with hasRoute, deleting, then inserting, and loadRoutes splits the stored text back
 * into a list. Every method swallows its exceptions.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dortenex.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectedRouteTable {

    public final String tableName = "SelRouteDatabase";
    public final String createTableSql = "CREATE TABLE IF NOT EXISTS SelRouteDatabase (n_i TEXT PRIMARY KEY,s_r TEXT);";
    private final String TABLE_KEY = "n_i";
    private final String ROUTES = "s_r";
    private final String[] columns = {TABLE_KEY, ROUTES};

    /**
     * Counts the rows with this key; an error also yields false, and saveRoutes then inserts
     * without deleting first.
     */
    private boolean hasRoute(final String key) {
        Cursor c = null;
        boolean hasRoute = false;
        try {
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            c = db.query(tableName, columns, TABLE_KEY + "=?", new String[]{key}, null, null, null);
            hasRoute = c.getCount() > 0;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return hasRoute;
    }

    public void saveRoutes(final String defKey, String key, String routes) {
        try {
            if (TextUtils.isEmpty(key)) {
                key = defKey;
            }
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            final ContentValues cv = new ContentValues();
            cv.put(TABLE_KEY, key);
            cv.put(ROUTES, routes);
            // A plain insert on an existing primary key fails, so the old row is deleted first;
            // insert signals failure by returning -1, which is not checked here.
            if (hasRoute(key)) {
                // key is already non-empty here unless defKey is empty too, so deleteRoutes keeps
                // it as given.
                deleteRoutes(defKey, key);
            }
            db.insert(tableName, null, cv);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteRoutes(final String defKey, String key) {
        try {
            if (TextUtils.isEmpty(key)) {
                key = defKey;
            }
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(tableName, TABLE_KEY + "=?", new String[]{key});
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty, growable list when no row exists or on error, including a null s_r value
     * making split throw. Otherwise it returns a fixed-size list from Arrays.asList, so callers
     * cannot add or remove items. Stored "12, 34 ,56" gives 12, 34 and 56, while stored "" gives a
     * single empty string.
     */
    @NonNull
    public List<String> loadRoutes(String defKey, String key) {
        Cursor c = null;
        List<String> routes = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(key)) {
                key = defKey;
            }
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            c = db.query(tableName, columns, TABLE_KEY + "=?", new String[]{key}, null, null, null);
            if (c.moveToFirst()) {
                String selRoutes = c.getString(c.getColumnIndex(ROUTES));
                // The pattern strips whitespace around each comma but not at the start or end of
                // the text.
                routes = Arrays.asList(selRoutes.split("\\s*,\\s*"));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return routes;
    }

    public void createTable(SQLiteDatabase database) {

        // IF NOT EXISTS leaves an existing table and its rows untouched.
        database.execSQL(createTableSql);
    }

    // Recreates the table and copies over the columns shared with the old one.
    public void upgradeTable(SQLiteDatabase database, LocationDbHelper mLocationDbHelper) {
        // Follows the same rename, recreate and copy sequence as SchedulerTable.upgradeTable, with
        // copyPending marking the span where the rows exist only in temp_SelRouteDatabase.
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            SelectedRouteTable table = new SelectedRouteTable();
            table.createTable(database);
            database.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
            ArrayList<String> newsColunms = mLocationDbHelper.getTableColumns(database, tableName);
            database.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
            copyPending = true;
            table.createTable(database);
            // Only columns present in both the old and the recreated table are copied.
            newsColunms.retainAll(mLocationDbHelper.getTableColumnsNoRows(database, tableName));
            String colums = mLocationDbHelper.join(newsColunms, ",");

            String insertSql = String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", tableName, colums, colums, tableName);
            database.execSQL(insertSql);
            // Cleared before the drop so that a failing drop after a successful copy does not
            // restore the old table.
            copyPending = false;
            database.execSQL("DROP TABLE temp_" + tableName);
        } catch (Exception ex) {
            // The error is reported to Crashlytics and not rethrown.
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (copyPending)
                mLocationDbHelper.restoreTable(database, tableName);
        }
    }

}
