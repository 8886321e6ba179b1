/*
 * Opens the app's SQLite database and creates or migrates each of its tables by handing off to one
 * table class per table, in the same fixed order for a first install and for version upgrades.
 * During upgrades each table's upgradeTable receives this helper. rebuildTable and its column,
 * existence and join helpers move a table aside under a temp_ prefix, recreate it from its create
 * statement and copy back the columns the old and new layouts share, putting the old table back if
 * the copy fails. Errors are recorded to Crashlytics and not thrown.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;

import app.dortenex.Logger;
import androidx.preference.PreferenceManager;

public class LocationDbHelper extends SQLiteOpenHelper {
    private SharedPreferences prefs;

    public LocationDbHelper(Context context) {
        // Raising the version number 54 makes SQLiteOpenHelper call onUpgrade the next time an
        // existing database is opened; a fresh install gets onCreate instead.
        super(context, "LocationDataBase", null, 54);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * The column names come from the result's layout, not its rows, so an empty table still yields
     * them. Returns null if the query throws, for example when the table is missing. A cursor that
     * was opened is closed in the finally block.
     */
    public ArrayList<String> getTableColumns(SQLiteDatabase db, String table_name) {
        ArrayList<String> columnNames = null;
        Cursor c = null;
        try {
            try {
                c = db.rawQuery("SELECT * FROM " + table_name + " LIMIT 1", null);
                if (c != null) {
                    columnNames = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.warningWithCause(table_name, e.getMessage(), e);

                e.printStackTrace();
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return columnNames;
    }

    /**
     * Same as getTableColumns but fetches no rows, so only the layout is read; rebuildTable uses
     * it on the freshly created, still empty table.
     */
    public ArrayList<String> getTableColumnsNoRows(SQLiteDatabase db, String table_name) {
        ArrayList<String> columnNames = null;
        Cursor c = null;
        try {
            try {
                c = db.rawQuery("SELECT * FROM " + table_name + " LIMIT 0", null);
                if (c != null) {
                    columnNames = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.warningWithCause(table_name, e.getMessage(), e);

                e.printStackTrace();
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return columnNames;
    }

    boolean tableExists(SQLiteDatabase dbrd, String table) {
        // A table's indexes and triggers also carry its tbl_name, so several rows can match. Any
        // match counts as existing, and the name is bound as a parameter.
        Cursor cursor = dbrd.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * The delimiter goes only between items: [id, name] with "," gives "id,name", and a single
     * item comes back alone.
     */
    public String join(ArrayList<String> columns, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int loopCount = columns.size();
        for (int i = 0; i < loopCount; i++) {
            if (i != 0) {
                builder.append(delimiter);
            }//end of if
            builder.append(columns.get(i));
        }
        return (builder.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created one after another inside one try, so an exception skips the
        // tables after it. It is only recorded, and the open goes on.
        try {
            AddressTable addressTable = new AddressTable();
            addressTable.createTable(db);

            LocationTable locationTable = new LocationTable();
            locationTable.createTable(db);

            RecentBusRouteTable recentBusRouteTable = new RecentBusRouteTable();
            recentBusRouteTable.createTable(db);

            RecentSearchTable recentSearchTable = new RecentSearchTable();
            recentSearchTable.createTable(db);

            HomeLocationTable homeLocationTable = new HomeLocationTable();
            homeLocationTable.createTable(db);

            TrafficCamFavouriteDao trafficCamFavouriteDao = new TrafficCamFavouriteDao();
            trafficCamFavouriteDao.createTable(db);

            FavoriteCycleTable favoriteCycleTable = new FavoriteCycleTable();
            favoriteCycleTable.createTable(db);

            TimeTableRoutesDao timeTableRoutesDao = new TimeTableRoutesDao();
            timeTableRoutesDao.createTable(db);

            RouteLineCache routeLineCache = new RouteLineCache();
            routeLineCache.createTable(db);

            RouteCacheTable routeCacheTable = new RouteCacheTable();
            routeCacheTable.createTable(db);
            SelectedRouteTable selectedRouteTable = new SelectedRouteTable();
            selectedRouteTable.createTable(db);

            StopHistoryStore stopHistoryStore = new StopHistoryStore();
            stopHistoryStore.createTable(db);

            SchedulerTable schedulerTable = new SchedulerTable();
            schedulerTable.createTable(db);

            PostCodeTable postCodeTable = new PostCodeTable();
            postCodeTable.createTable(db);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        try {
            Logger.debug(this.getClass().getName(), "onUpgrade >> oldVersion : " + oldVersion + " | newVersion : " + newVersion);
            // The app_update flag is stored before any table migrates, so it is set even if a
            // later upgrade throws.
            prefs.edit().putBoolean("app_update", true).apply();
            // Each table's upgradeTable runs whatever oldVersion is, in the same order as
            // onCreate.
            new AddressTable().upgradeTable(db, this);

            new LocationTable().upgradeTable(db, this);

            new RecentBusRouteTable().upgradeTable(db, this);

            new RecentSearchTable().upgradeTable(db, this);

            new HomeLocationTable().upgradeTable(db, this);

            new TrafficCamFavouriteDao().upgradeTable(db, this);

            new FavoriteCycleTable().upgradeTable(db, this);

            new TimeTableRoutesDao().upgradeTable(db, this);

            new RouteLineCache().upgradeTable(db, this);

            new RouteCacheTable().upgradeTable(db, this);

            new SelectedRouteTable().upgradeTable(db, this);

            new StopHistoryStore().upgradeTable(db, this);

            new SchedulerTable().upgradeTable(db, this);

            new PostCodeTable().upgradeTable(db, this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Puts back a table that was renamed to temp_ before a rebuild, with its rows, when copying
     * them into the rebuilt table failed. Failures are only recorded to Crashlytics.
     */
    public void restoreTable(SQLiteDatabase db, String tableName) {
        try {
            // SQLite will not rename onto a name that is already taken, so the half-built new
            // table is dropped first.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL("ALTER TABLE temp_" + tableName + " RENAME TO " + tableName);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Rebuilds a table of the app's own on its current schema (createSql) and copies the columns old
     * and new share. Failures are only recorded to Crashlytics.
     */
    public void rebuildTable(SQLiteDatabase db, String tableName, String createSql) {
        // copyPending is true only between the rename to temp_ and a successful copy. In that span
        // the original rows exist only in temp_, and only then does the catch restore them.
        boolean copyPending = false;
        try {
            Logger.debug(tableName, "upgradeTable");
            // This first run makes sure a table exists to read and rename. If it throws, for
            // instance because createSql does not allow for an existing table, the catch runs
            // before anything has moved and the table stays as it was.
            db.execSQL(createSql);
            // Clears a temp_ table left behind by an earlier run whose final drop failed, so the
            // rename below has a free name.
            db.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
            // The old layout's columns, read before the table is renamed.
            ArrayList<String> columns = getTableColumns(db, tableName);
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
            copyPending = true;
            db.execSQL(createSql);
            // Keeps only the columns found in both layouts. For example, old id,name,colour and
            // new id,name,updated leave id,name to copy; updated gets its column default and
            // colour goes away with temp_.
            columns.retainAll(getTableColumnsNoRows(db, tableName));
            String cols = join(columns, ",");
            // The same column list is used on both sides, so values line up by name.
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", tableName, cols, cols, tableName));
            copyPending = false;
            // copyPending is already false here, so if this drop fails the copied rows stay in
            // place and the next rebuild's DROP IF EXISTS clears the leftover temp_ table.
            db.execSQL("DROP TABLE temp_" + tableName);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (copyPending)
                restoreTable(db, tableName);
        }
    }
}
