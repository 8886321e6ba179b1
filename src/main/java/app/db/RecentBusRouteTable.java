/*
 * Keeps the user's recently searched bus routes, newest first, capped at ten rows. save first
 * calls removeExisting to delete an earlier row with the same run, route and cleaned destination,
 * then trims and inserts. A repeated search therefore moves to the top instead of appearing twice.
 * readAll returns rows by descending _id and fills a blank or absent agency, agency id or source
 * with defaults. upgradeTable rebuilds the table and copies across the columns both schemas share.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrera.dortenex.models.BusRouteSearch;

import app.dortenex.Logger;

import java.util.ArrayList;

public class RecentBusRouteTable {
    public final String tableName = "RecentSearchedBusRoutesDatabase";

    private final String idColumn = BaseColumns._ID;
    private final String routeColumn = "sRoute";
    private final String runColumn = "sRun";
    private final String destinationColumn = "sDestination";
    private final String agencyColumn = "agency";
    private final String srcColumn = "src";
    private final String agencyIdColumn = "agency_id";

    /**
     * agency, agency_id and src may be NULL, and readAll replaces such values with defaults.
     */
    public final String createSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +

            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

            routeColumn + " TEXT NOT NULL," +
            runColumn + " REAL NOT NULL," +
            agencyColumn + " TEXT," +
            agencyIdColumn + " TEXT," +

            srcColumn + " TEXT," +
            destinationColumn + " REAL NOT NULL" +
            ");";


    private String[] columns = new String[]{
            idColumn,
            routeColumn,
            runColumn,
            destinationColumn,
            agencyColumn,
            agencyIdColumn,
            srcColumn
    };

    /**
     * Only the first matching row is deleted. The run, route and destination are bound as
     * parameters rather than built into the SQL text.
     */
    private void removeExisting(String sRun, String sRoute, String sDestination) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor c = null;
        // sDestination must not be null, because it is cleaned before the try block. The same
        // regex as save keeps only word characters, spaces, commas and slashes, so "Oxford Circus
        // (Stop B)" becomes "Oxford Circus Stop B" and matches the stored value.
        String destination = sDestination.replaceAll("[^\\w ,/]", "").replaceAll("'", "'");
        String isExists = "SELECT * FROM " + tableName + " WHERE " + destinationColumn + " = ? AND " + routeColumn + " = ? AND " + runColumn + " = ?;";

        Logger.debug("isExists", isExists);

        try {
            c = database.rawQuery(isExists, new String[]{destination, String.valueOf(sRoute), String.valueOf(sRun)});

            if (c.moveToFirst()) {
                deleteById(c.getLong(c.getColumnIndex(idColumn)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
    }

    // Keeps at most 9 entries before a new one is inserted, removing the oldest ones.
    private void trimToLimit() {
        ArrayList<BusRouteSearch> list = readAll();
        while (list != null && list.size() > 9) {
            // readAll lists the newest first, so the last element is the oldest row. With 10 rows,
            // one is removed, leaving 9 before save inserts the tenth.
            deleteById(list.get(list.size() - 1)._id);
            list.remove(list.size() - 1);
        }
    }

    /**
     * This method has no try block; its exceptions reach removeExisting or save, which catch them.
     */
    public void deleteById(long id) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.delete(tableName, BaseColumns._ID + "='" + id + "'", null);
    }

    public ArrayList<BusRouteSearch> readAll() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<BusRouteSearch> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Descending _id returns the most recently saved route first, which trimToLimit relies
            // on.
            c = database.query(tableName, columns, null, null, null, null, idColumn + " " + "DESC");
            int size = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < size; i++) {
                BusRouteSearch obj = new BusRouteSearch();
                obj._id = c.getLong(c.getColumnIndex(idColumn));
                obj.sRoute = c.getString(c.getColumnIndex(routeColumn));
                obj.sRun = c.getString(c.getColumnIndex(runColumn));
                obj.sDestination = c.getString(c.getColumnIndex(destinationColumn));
                // Each of these three fields falls back to a default in two cases: the column is
                // absent, or the value is empty or NULL (TextUtils.isEmpty treats null as empty).
                // A row with NULL src reads back as "tfl".
                obj.a = c.getColumnIndex(agencyColumn) == -1 ? "Transport for London" : TextUtils.isEmpty(c.getString(c.getColumnIndex(agencyColumn))) ? "Transport for London" : c.getString(c.getColumnIndex(agencyColumn));
                obj.aid = c.getColumnIndex(agencyIdColumn) == -1 ? "tfl" : TextUtils.isEmpty(c.getString(c.getColumnIndex(agencyIdColumn))) ? "tfl" : c.getString(c.getColumnIndex(agencyIdColumn));
                obj.src = c.getColumnIndex(srcColumn) == -1 ? "tfl" : TextUtils.isEmpty(c.getString(c.getColumnIndex(srcColumn))) ? "tfl" : c.getString(c.getColumnIndex(srcColumn));

                list.add(obj);
                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return list;
    }

    public void save(BusRouteSearch a_Obj) {
        try {
            // Deleting the duplicate before inserting gives the search a new, higher _id, so it
            // sorts first in readAll.
            removeExisting(a_Obj.sRun, a_Obj.sRoute, a_Obj.sDestination);
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put(routeColumn, a_Obj.sRoute);
            values.put(runColumn, a_Obj.sRun);
            // Stored with the same cleaning removeExisting applies, so a later save of the same
            // destination finds this row.
            values.put(destinationColumn, a_Obj.sDestination.replaceAll("[^\\w ,/]", "").replaceAll("'", "'"));
            values.put(agencyColumn, a_Obj.a);
            values.put(agencyIdColumn, a_Obj.aid);
            values.put(srcColumn, a_Obj.src);
            // Trimming before the insert leaves room for the new row, so at most 10 are kept.
            trimToLimit();

            database.insert(tableName, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same rename, recreate, copy and drop steps as PostCodeTable.upgradeTable. Failures
     * are recorded to Crashlytics, and restoreTable runs only if the failure came between the
     * rename and the end of the copy.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        boolean copyPending = false;
        try {
            Logger.debug(getClass().getName(), "upgradeTable");
            RecentBusRouteTable table = new RecentBusRouteTable();
            table.createTable(db);
            db.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
            ArrayList<String> columns = helper.getTableColumns(db, tableName);
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO temp_" + tableName);
            copyPending = true;
            table.createTable(db);
            columns.retainAll(helper.getTableColumnsNoRows(db, tableName));
            String cols = helper.join(columns, ",");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM temp_%s", tableName, cols, cols, tableName));
            copyPending = false;
            db.execSQL("DROP TABLE temp_" + tableName);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (copyPending)
                helper.restoreTable(db, tableName);
        }
    }

    public void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createSql);
    }
}
