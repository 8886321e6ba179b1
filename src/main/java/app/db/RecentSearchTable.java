package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.pelrera.dortenex.models.MyAddress;


import java.util.ArrayList;

/**
 * Recently chosen search places, keyed by address line. A repeated place replaces its older row
 * instead of adding a duplicate.
 */
public class RecentSearchTable {
    public final String tableName = "RecentSearchTable";

    private final String idColumn = BaseColumns._ID;
    private final String addressLineColumn = "_address_line";
    private final String latitudeColumn = "_latitude";
    private final String longitudeColumn = "_longitude";
    private final String categoryColumn = "_category";
    private final String vicinityColumn = "_vicinity";

    public final String createSql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            addressLineColumn + " TEXT NOT NULL," +
            latitudeColumn + " REAL NOT NULL," +
            longitudeColumn + " REAL NOT NULL," +
            categoryColumn + " TEXT," +
            vicinityColumn + " TEXT" +
            ");";

    private String[] columns = new String[]{
            idColumn,
            addressLineColumn,
            latitudeColumn,
            longitudeColumn,
            categoryColumn,
            vicinityColumn
    };

    // Keeps at most 9 entries before a new one is inserted, removing the oldest ones.
    private void trimToLimit() {
        ArrayList<MyAddress> list = getAll();
        while (list != null && list.size() > 9) {
            deleteById(list.get(list.size() - 1).id);
            list.remove(list.size() - 1);
        }
    }

    private void deleteById(long id) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.delete(tableName, idColumn + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes every saved place with this address line.
     */
    public void deleteByAddressLine(String addressLine) {
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.delete(tableName, addressLineColumn + "=?", new String[]{String.valueOf(addressLine)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Newest first. Returns the rows read so far on failure.
     */
    public ArrayList<MyAddress> getAll() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<MyAddress> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.query(tableName, columns, null, null, null, null, idColumn + " " + "DESC");
            int size = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < size; i++) {
                MyAddress obj = new MyAddress();
                obj.id = c.getLong(c.getColumnIndex(idColumn));
                obj.addressLine = c.getString(c.getColumnIndex(addressLineColumn));
                obj.latitude = c.getDouble(c.getColumnIndex(latitudeColumn));
                obj.longitude = c.getDouble(c.getColumnIndex(longitudeColumn));
                obj.category = c.getString(c.getColumnIndex(categoryColumn));
                obj.vicinity = c.getString(c.getColumnIndex(vicinityColumn));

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

    /**
     * Removes the older row with the same address line and trims before inserting, so the new
     * entry gets the highest _id and reads first. Failures are printed and not rethrown.
     */
    public void save(MyAddress address) {
        try {
            deleteByAddressLine(address.addressLine);
            trimToLimit();
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put(addressLineColumn, address.addressLine);
            values.put(latitudeColumn, address.latitude);
            values.put(longitudeColumn, address.longitude);
            values.put(categoryColumn, address.category);
            values.put(vicinityColumn, address.vicinity);
            database.insert(tableName, null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Recreates the table on the current schema and copies the shared columns. Failures are only
     * recorded to Crashlytics.
     */
    public void upgradeTable(SQLiteDatabase db, LocationDbHelper helper) {
        helper.rebuildTable(db, tableName, createSql);
    }

    public void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createSql);
    }
}
