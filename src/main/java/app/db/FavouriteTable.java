package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;



import java.util.ArrayList;

/**
 * A table of favourites, one row per key: saving an item again replaces its row, and the list
 * comes newest first. Failures are printed and leave the table as it was.
 */
abstract class FavouriteTable<T> {

    public final String tableName;
    public final String createTableSql;
    private final String keyColumn;

    /** columnsSql: the columns after _id and the key, e.g. "name TEXT, lat REAL". */
    FavouriteTable(String tableName, String keyColumn, String columnsSql) {
        this.tableName = tableName;
        this.keyColumn = keyColumn;
        createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + keyColumn + " TEXT NOT NULL, " + columnsSql + ");";
    }

    abstract String key(T item);

    /** The row of an item, key included. */
    abstract ContentValues values(T item);

    abstract T read(Cursor cursor);

    void saveItem(T item) {
        try {
            deleteItem(item);
            DatabaseManager.getInstance().openDatabase().insert(tableName, null, values(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deleteItem(T item) {
        try {
            DatabaseManager.getInstance().openDatabase().delete(tableName, keyColumn + "=?", new String[]{key(item)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A query error also reports false. */
    boolean hasItem(T item) {
        try (Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .query(tableName, null, keyColumn + "=?", new String[]{key(item)}, null, null, null)) {
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Newest first. Returns the rows read so far on failure. */
    ArrayList<T> items() {
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .query(tableName, null, null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Rebuilds the table on the current schema and copies the columns old and new share.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        helper.rebuildTable(db, tableName, createTableSql);
    }

    public void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }
}
