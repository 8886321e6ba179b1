/*
 * Runs the TfL fetch and parse calls against ReplacementServer, which is started with the stop
 * data file before each test and stopped after it. Arrivals go through DorteNexLoader, as the live
 * screens use it; other lookups call TflApi and BusApiUrls directly. One test walks the not-found,
 * empty-answer and no-connection paths.
 */
package app.transit;

import android.content.Context;

import com.pelrera.dortenex.models.DorteNexData;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.NearestAPIRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.dortenex.DorteNexLoader;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The fetches that every live job makes, against the replacement server with the stops of stop10/stop-data.json. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkLayerTest {
    private Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ReplacementServer.start(new File("src/test/resources/stop10/stop-data.json"));
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /**
     * A stop carrying only the NaPTAN id, the stop code and tfl in both source fields, which is
     * all the loader is given here.
     */
    private static LocationInfo tflStop(String naptanId, String code) {
        LocationInfo stop = new LocationInfo();
        stop.mNapTanId = naptanId;
        stop.mLocation_id = code;
        stop.src = "tfl";
        stop.a = "tfl";
        return stop;
    }

    /**
     * loadTimes gets a no-op message callback and a setter for the reference, which is read right
     * after the call returns; the test relies on the data being set by then.
     */
    private DorteNexData arrivals(LocationInfo stop) {
        AtomicReference<DorteNexData> result = new AtomicReference<>();
        new DorteNexLoader(context, stop, message -> { }, result::set).loadTimes();
        return result.get();
    }

    @Test
    public void liveArrivalsAtATflStopCountDownEarliestFirst() {
        DorteNexData data = arrivals(tflStop("490000173RB", "52003"));
        // At least two arrivals, the first on route 25, ordered by time to station and due within
        // 600 seconds.
        assertTrue(data.arrEventInfos.size() >= 2);
        assertEquals("25", data.arrEventInfos.get(0).mEventname);
        assertTrue(data.arrEventInfos.get(0).mTimeToStation <= data.arrEventInfos.get(1).mTimeToStation);
        assertTrue(data.arrEventInfos.get(0).mTimeToStation <= 600);
    }

    @Test
    public void failingServerReachesTheErrorPaths() {
        // 404: an unknown stop answers TfL's error object and gives no arrivals.
        assertNull(new TflApi().getTflLocation(BusApiUrls.stopIdLookup("00000", "tfl")).mLocation_name);
        // Empty answer: the arrivals parser is left with nothing.
        assertTrue(TflApi.getBusArrivals(context, "https://api.tfl.gov.uk/nothing-here").arrEventInfos.isEmpty());
        // No connection.
        ReplacementServer.stop();
        // The nearest stops lookup then reports isError, and the arrivals list comes back empty.
        NearestAPIRes res = new TflApi().getNearestLocations(context, BusApiUrls.nearestStops(51.5175, -0.1195));
        assertTrue(res.isError);
        assertTrue(arrivals(tflStop("490000173RB", "52003")).arrEventInfos.isEmpty());
    }
}
