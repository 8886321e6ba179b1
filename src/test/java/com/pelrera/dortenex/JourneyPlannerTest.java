package com.pelrera.dortenex;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

import static com.pelrera.dortenex.JourneySupport.locateAt;
import static com.pelrera.dortenex.JourneySupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {
    @Before
    public void serve() throws Exception {
        JourneySupport.serve();
    }

    @After
    public void stop() {
        ReplacementServer.stop();
    }

    /** J31 + J34: from where I stand, search "Holborn", pick its stop, and the list shows the server's journeys by bus 25. */
    @Test
    public void planFromHereToASearchedStop() {
        locateAt(51.5152, -0.1418);
        JourneyPlannerActivityV2 planner = Robolectric.buildActivity(JourneyPlannerActivityV2.class).setup().get();
        locateAt(51.5152, -0.1418);
        waitUntil("my location", () -> planner.currentLocation != null);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        EditText search = planner.findViewById(R.id.editSearch);
        search.setText("Holborn");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView stops = planner.findViewById(R.id.listBusStops);
        waitUntil("stops found", () -> stops.getAdapter().getCount() > 0);
        stops.performItemClick(null, 0, 0);
        Intent list = shadowOf(planner).getNextStartedActivity();
        assertEquals(JourneyPlannerListActivityVersion2.class.getName(), list.getComponent().getClassName());
        assertEquals("Holborn Station", list.getStringExtra("end"));

        JourneyPlannerListActivityVersion2 journeys = Robolectric.buildActivity(JourneyPlannerListActivityVersion2.class, list).setup().get();
        ListView suggested = journeys.findViewById(R.id.lvRoutes);
        waitUntil("journeys listed", () -> suggested.getAdapter().getCount() > 0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < suggested.getAdapter().getCount(); i++) {
            for (JourneyRoute leg : ((Journey) suggested.getAdapter().getItem(i)).arrJourneyRoutes) {
                lines.add(leg.journeyLineIdentifier == null ? leg.journeyMode.name : leg.journeyLineIdentifier.name);
            }
        }
        assertTrue(lines.toString(), lines.contains("25") && lines.contains("walking"));
    }
}
