/*
 * Shares one SQLite connection among callers by counting references. initializeInstance must run
 * before getInstance, which throws until it has. Each openDatabase call takes a reference and each
 * close gives one back; the writable database is opened on the first reference and closed when the
 * last is returned.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static LocationDbHelper openHelper;
    private SQLiteDatabase database;
    private AtomicInteger openCount = new AtomicInteger();

    public synchronized static DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Later calls do nothing, so the helper passed in first stays in use.
     */
    public static synchronized void initializeInstance(LocationDbHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            openHelper = helper;
        }
    }

    public synchronized void close() {
        // Pair each close with one earlier openDatabase; only the call that brings the count back
        // to 0 closes the shared connection.
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            database = openHelper.getWritableDatabase();
        }
        return database;
    }
}
