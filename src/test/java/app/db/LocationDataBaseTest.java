/*
 * Exercises the app's SQLite stores on a database that is set up again before each test: saved and
 * recent stops, tube lines, reminders, and the upgrade steps that import or copy older tables. The
 * stores are created without arguments and reach the database that
 * DatabaseManager.getInstance().openDatabase() returns. The upgrade tests build legacy tables by
 * hand on that database and then run helper.onUpgrade or a table's upgradeTable.
 */
package app.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.TubeLine;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.dortenex.StopType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The database that DorteNex opens at start, through the calls the screens make. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationDataBaseTest {
    /**
     * Set before each test from StartSupport.freshDatabase(); the upgrade tests call its onUpgrade
     * and tableExists.
     */
    private LocationDbHelper helper;

    @Before
    public void open() throws Exception {
        helper = com.pelrera.dortenex.StartSupport.freshDatabase();
    }

    /**
     * Builds a complete bus stop whose NaPTAN id is "4900" plus the given id, so stop("1", ...)
     * gives 49001, the value the lookups below pass alongside the id.
     */
    private static LocationInfo stop(String id, String name) {
        LocationInfo l = new LocationInfo();
        l.mLocation_id = id;
        l.mNapTanId = "4900" + id;
        l.mLocation_name = name;
        l.mText = new ArrayList<>();
        l.mLatitude = "51.5";
        l.mLongitude = "-0.1";
        l.mSPI = "A";
        l.mHeading = "N";
        l.mSubtitle = "";
        l.m = "bus";
        l.src = "tfl";
        l.a = "tfl";
        return l;
    }

    @Test
    public void favouriteAndRecentStopsAreSavedReadAndRemoved() {
        StopHistoryStore store = new StopHistoryStore();
        store.addLocation(stop("1", "Oxford Circus"), StopType.BUS_STOP_FAV);
        store.addLocation(stop("2", "Holborn"), StopType.BUS_STOP_RECENT);
        store.addLocation(stop("3", "Bank"), StopType.BUS_STOP_RECENT);
        // Holborn is added a second time as a recent stop; the count of two below shows it is kept
        // once.
        store.addLocation(stop("2", "Holborn"), StopType.BUS_STOP_RECENT);

        assertEquals("Oxford Circus", store.getLocations(StopType.BUS_STOP_FAV).get(0).mLocation_name);
        ArrayList<LocationInfo> recent = store.getLocations(StopType.BUS_STOP_RECENT);
        assertEquals(2, recent.size());
        // Lookups and removal take both the stop id and its NaPTAN id.
        assertTrue(store.isLocationSaved("1", "49001", StopType.BUS_STOP_FAV));

        store.removeLocation("1", "49001", StopType.BUS_STOP_FAV);
        assertFalse(store.isLocationSaved("1", "49001", StopType.BUS_STOP_FAV));

        TubeLine line = new TubeLine();
        line.id = "940GZZLUOXC";
        line.name = "Oxford Circus";
        line.routes = new ArrayList<>();
        line.lat = 51.5;
        line.lng = -0.14;
        store.addTubeLine(line, StopType.TUBE_STOP_FAV);
        assertTrue(store.isTubeLineSaved(line, StopType.TUBE_STOP_FAV));
        // removeTubeLine returns how many rows it deleted, one here.
        assertEquals(1, store.removeTubeLine(line, StopType.TUBE_STOP_FAV));
    }

    @Test
    public void aReminderSavedTwiceIsKeptOnceWithItsNewTime() throws Exception {
        SchedulerTable reminders = new SchedulerTable();
        // The same route, name and stop ids are inserted twice with different start times and JSON
        // arrays; only one row remains, and it has the later start time.
        reminders.insertScheduler("73", "73", "Oxford Circus", "1", "49001", 28800000L, 32400000L, true,
                new JSONArray("[1,2,3]"));
        reminders.insertScheduler("73", "73", "Oxford Circus", "1", "49001", 30000000L, 32400000L, true,
                new JSONArray("[1]"));
        assertEquals(1, reminders.getAllSchedulers().size());
        assertEquals(30000000L, reminders.getStartTime("1", "49001", "73"));
        // deleteScheduler reports one deleted row, after which hasScheduler finds nothing for that
        // stop and route.
        assertEquals(1, reminders.deleteScheduler("1", "49001", "73"));
        assertFalse(reminders.hasScheduler("1", "49001", "73"));
    }

    @Test
    public void upgradeKeepsSavedStopsImportsTheLegacyTableAndFlagsTheUpdate() {
        // A favourite saved through the current store before the upgrade, which must survive it.
        new StopHistoryStore().addLocation(stop("1", "Oxford Circus"), StopType.BUS_STOP_FAV);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The legacy table is created by hand on the shared database, holding one stop with id 9
        // and NaPTAN id 49009.
        db.execSQL("CREATE TABLE Locationtable (locationId TEXT, naptanId TEXT, locationName TEXT, lastAccessedAt INTEGER)");
        db.execSQL("INSERT INTO Locationtable VALUES ('9', '49009', 'Legacy Stop', 5)");

        // Runs the step from version 53 to 54 directly on that database.
        helper.onUpgrade(db, 53, 54);

        StopHistoryStore store = new StopHistoryStore();
        ArrayList<LocationInfo> favourites = store.getLocations(StopType.BUS_STOP_FAV);
        // Two favourites: the one saved before the upgrade and the imported legacy stop.
        assertEquals(2, favourites.size());
        assertTrue(store.isLocationSaved("9", "49009", StopType.BUS_STOP_FAV));
        // After the import the legacy table is gone, and the app_update preference is true.
        assertFalse(helper.tableExists(db, "Locationtable"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("app_update", false));
    }

    @Test
    public void aHomeLocationUpgradeWhoseCopyFailsKeepsTheOldRows() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Rebuilds the home location table with a name column of type INTEGER and one row before
        // its upgrade runs.
        db.execSQL("DROP TABLE IF EXISTS HomeLocationDatabase");
        db.execSQL("CREATE TABLE HomeLocationDatabase (_id INTEGER PRIMARY KEY AUTOINCREMENT, name INTEGER,"
                + " _address_line TEXT NOT NULL, _latitude REAL NOT NULL, _longitude REAL NOT NULL)");
        db.execSQL("INSERT INTO HomeLocationDatabase (name, _address_line, _latitude, _longitude) VALUES (?, ?, ?, ?)",
                new Object[]{1, "High Holborn", 51.5174, -0.12});

        new HomeLocationTable().upgradeTable(db, helper);

        // The row count stays at one, so the copy that fails leaves the old row in place.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "HomeLocationDatabase"));
    }
}
