/*
 * Drives the journey planner screens against a local server fed DATA, with London chosen before
 * each test. Screens are chained by taking the intent each activity started through
 * shadowOf(...).getNextStartedActivity, which removes it from the queue, and building the next
 * activity from that intent: planner, then journey list, then detail, then fares or step-by-step
 * guidance. journeyList opens the list directly with fixed ends, and detailOf picks a journey by
 * its number of legs. Address lookups are answered by HolbornGeocoder in the two map-picking
 * tests. Notification buttons are pressed by resending the broadcasts they registered.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;
import com.pelrera.dortenex.receivers.NotificationActionsReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.dortenex.JourneyType;
import androidx.preference.PreferenceManager;

import static com.pelrera.dortenex.StartSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {
    /** Route 25 from Oxford Circus past Tottenham Court Road to Holborn, a bus every 8 minutes all day. */
    private static final String DATA = StartSupport.STOPS
            + ", 'schedule': [{'route': '25', 'run': 0, 'first': '00:00', 'last': '23:59', 'every': 8, 'stopMinutes': 3}]";

    @Before
    public void serve() throws Exception {
        // The server and the chosen region are set before any activity is built, so every screen
        // in a test starts against this data; stop() shuts the server down after each test.
        StartSupport.serve(DATA);
        StartSupport.chooseLondon();
    }

    @After
    public void stop() {
        StartSupport.stopServer();
    }

    /**
     * Turns location on before moving, so the new position is reported as an active location.
     */
    private static void locateAt(double lat, double lng) {
        StartSupport.locationOn();
        StartSupport.moveTo(lat, lng);
    }

    /** My location only fills the start, and the planner asks where to; search "Holborn", pick its stop: the list shows the server's options, bus 25 and the walk. */
    @Test
    public void planFromHereToASearchedStop() {
        locateAt(51.5152, -0.1418);
        JourneyPlannerActivityV2 planner = Robolectric.buildActivity(JourneyPlannerActivityV2.class).setup().get();
        // The position is reported again once the planner exists. The wait below needs
        // currentLocation to be set from it.
        locateAt(51.5152, -0.1418);
        waitUntil("my location", () -> planner.currentLocation != null);
        // Runs two seconds of delayed main-thread work, then checks that having a location alone
        // started no other screen.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(planner).getNextStartedActivity());
        assertEquals(planner.getString(R.string.where_you_going), ((TextView) planner.findViewById(R.id.txtTitle)).getText().toString());
        EditText search = planner.findViewById(R.id.editSearch);
        search.setText("Holborn");
        // The search runs from the keyboard's search action, not from a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView stops = planner.findViewById(R.id.listBusStops);
        waitUntil("stops found", () -> stops.getAdapter().getCount() > 0);
        // Picks the first stop found, passing a null view with position 0 and id 0. The planner
        // must then open the journey list with that stop's name as "end".
        stops.performItemClick(null, 0, 0);
        Intent list = shadowOf(planner).getNextStartedActivity();
        assertEquals(JourneyPlannerListActivityVersion2.class.getName(), list.getComponent().getClassName());
        assertEquals("Holborn Station", list.getStringExtra("end"));

        JourneyPlannerListActivityVersion2 journeys = Robolectric.buildActivity(JourneyPlannerListActivityVersion2.class, list).setup().get();
        ListView suggested = journeys.findViewById(R.id.lvRoutes);
        waitUntil("journeys listed", () -> suggested.getAdapter().getCount() > 0);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < suggested.getAdapter().getCount(); i++) {
            JourneyRoute leg = ((Journey) suggested.getAdapter().getItem(i)).arrJourneyRoutes.get(0);
            options.add(leg.journeyLineIdentifier.name == null ? leg.journeyMode.name : leg.journeyMode.name + " " + leg.journeyLineIdentifier.name);
        }
        // The message lists every label found, so a missing option shows what was offered instead.
        assertTrue(options.toString(), options.contains("bus 25") && options.contains("walking"));
    }

    /** The journey list as the planner opens it: from near Oxford Circus to near Holborn, leaving now. */
    private static ListView journeyList() {
        // The extras carry the names and coordinates of both ends, JourneyType.NOW, and a Calendar
        // for the current moment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyPlannerListActivityVersion2.class)
                .putExtra("start", "Oxford Circus").putExtra("end", "Holborn")
                .putExtra("sLat", 51.5140).putExtra("sLng", -0.1425).putExtra("dLat", 51.5185).putExtra("dLng", -0.1190)
                .putExtra("journeyType", JourneyType.NOW).putExtra("time", Calendar.getInstance());
        JourneyPlannerListActivityVersion2 list = Robolectric.buildActivity(JourneyPlannerListActivityVersion2.class, intent).setup().get();
        ListView suggested = list.findViewById(R.id.lvRoutes);
        // More than one journey is awaited because callers look for both the one-leg walk and the
        // three-leg bus journey in the same list.
        waitUntil("journeys listed", () -> suggested.getAdapter().getCount() > 1);
        return suggested;
    }

    /** Tapping the bus journey opens its detail: its three legs listed, and on the map a marker at each end of each leg. */
    @Test
    public void journeyDetailShowsItsLegsOnTheMap() {
        JourneyPlannerDetailVersion3 detail = busJourneyDetail();
        ListView legs = detail.findViewById(R.id.expanList);
        assertEquals(3, legs.getAdapter().getCount());
        GoogleMap map = StartSupport.map(detail, R.id.map_journey_planner);
        // Expects 2 + 2 × 3 = 8 markers for three legs, and at least one polyline per leg.
        waitUntil("legs drawn", () -> map.getMarkers().size() == 2 + 2 * 3);
        assertTrue(map.getPolylines().size() >= 3);
    }

    /** A journey on foot shows no cost row; the bus journey's opens the fares: the bus fare of £1.75 paid at Oxford Circus. */
    @Test
    public void costRowShowsTheFares() {
        ListView suggested = journeyList();
        // Each detailOf call clicks the list again and consumes the newly started intent, so the
        // walk's detail and the bus journey's detail are separate activities.
        assertEquals(View.GONE, detailOf(suggested, 1).findViewById(R.id.llTotalCost).getVisibility());
        JourneyPlannerDetailVersion3 detail = detailOf(suggested, 3);
        detail.findViewById(R.id.llTotalCost).performClick();
        Intent fares = shadowOf(detail).getNextStartedActivity();
        FareDetailsActivity screen = Robolectric.buildActivity(FareDetailsActivity.class, fares).setup().get();
        assertEquals("£1.75", ((TextView) screen.findViewById(R.id.txtTotalFare)).getText().toString());
        LinearLayout rows = screen.findViewById(R.id.llContainer);
        // A single row means one place of payment on this journey.
        assertEquals(1, rows.getChildCount());
        assertEquals("Oxford Circus Station", ((TextView) rows.getChildAt(0).findViewById(R.id.txtStopName)).getText().toString());
    }

    private static JourneyPlannerDetailVersion3 busJourneyDetail() {
        return detailOf(journeyList(), 3);
    }

    /** The detail of the listed journey with that many legs, as a tap on it opens it. */
    private static JourneyPlannerDetailVersion3 detailOf(ListView suggested, int legs) {
        // Scans positions from 0 for the first journey with exactly that many legs. The loop has
        // no bound, so if no journey matches it runs past the last position.
        int bus = 0;
        while (((Journey) suggested.getAdapter().getItem(bus)).arrJourneyRoutes.size() != legs) {
            bus++;
        }
        suggested.performItemClick(null, bus, bus);
        // The list view's context is taken to be the list activity, since that activity is what
        // started the detail.
        Intent detail = shadowOf((Activity) suggested.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(JourneyPlannerDetailVersion3.class, detail).setup().get();
    }

    /** "start" in the detail guides step by step under an ongoing notification, which the planner's card offers again; its next, previous and close act. */
    @Test
    public void stepByStepGuidanceAndItsNotification() throws Exception {
        JourneyPlannerDetailVersion3 detail = busJourneyDetail();
        detail.findViewById(R.id.fabJourney).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        JourneyRouteActivity guide = Robolectric.buildActivity(JourneyRouteActivity.class, route).setup().get();
        // Each press changes the notification's big view: next moves from walking to waiting to
        // riding, and previous returns to waiting. The request codes passed here are paired with
        // each action as this test uses them.
        assertEquals("Walk to", stepTitle());
        tap(2, R.string.nt_brcst_next);
        assertEquals("Wait for ", stepTitle());
        tap(2, R.string.nt_brcst_next);
        assertEquals("Ride 2 stops to", stepTitle());
        tap(3, R.string.nt_brcst_prev);
        assertEquals("Wait for ", stepTitle());
        // Meanwhile the planner's saved-journey card offers to continue it.
        CardView card = Robolectric.buildActivity(JourneyPlannerActivityV2.class).setup().get().findViewById(R.id.cvSavedJourney);
        assertTrue(((TextView) card.findViewById(R.id.txtSavedJourney)).getText().toString().startsWith("Continue to "));
        tap(1, R.string.nt_brcst_close);
        // After close, the notification under id 4370 is gone, the saved "journey_data" preference
        // is emptied, and the guidance screen finishes.
        assertEquals(null, shadowOf(notifications()).getNotification(4370));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(guide).getString("journey_data", ""));
        assertTrue(guide.isFinishing());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Inflates the notification's big content view into a throwaway FrameLayout to read the title
     * text. This throws a NullPointerException if no notification is posted under that id.
     */
    private static String stepTitle() {
        Context app = RuntimeEnvironment.getApplication();
        View shown = shadowOf(notifications()).getNotification(4370).bigContentView.apply(app, new FrameLayout(app));
        return ((TextView) shown.findViewById(R.id.txtNTTitle)).getText().toString();
    }

    /** Presses a button of the notification: sends the broadcast kept under its request code and action. */
    private static void tap(int requestCode, int action) throws Exception {
        // Rebuilds the button's intent with the same receiver, package and action so that it
        // matches the one registered.
        Context app = RuntimeEnvironment.getApplication();
        Intent button = new Intent(app, NotificationActionsReceiver.class).setPackage(app.getPackageName()).setAction(app.getString(action));
        // FLAG_NO_CREATE only returns a PendingIntent that already exists for this request code
        // and intent; otherwise it returns null and send() throws. This makes an unregistered
        // button fail the test.
        PendingIntent.getBroadcast(app, requestCode, button, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        // Runs the main-thread work queued by the broadcast, so its effect on the notification is
        // visible to the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Set Home on the map (its address looked up), and the Home card then plans from here to there. */
    @Test
    @Config(shadows = HolbornGeocoder.class)
    public void homeIsSavedAndReused() {
        locateAt(51.5152, -0.1418);
        JourneyPlannerActivityV2 planner = Robolectric.buildActivity(JourneyPlannerActivityV2.class).setup().get();
        planner.findViewById(R.id.btnSetHomeLocation).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(planner).getNextStartedActivityForResult();
        PickHomeWorkLocationActivity picker = Robolectric.buildActivity(PickHomeWorkLocationActivity.class, pick.intent).setup().get();
        GoogleMap map = StartSupport.map(picker, R.id.map_pick_location);
        // After the camera move, camera-idle is fired by hand so the picker looks up the address
        // at the new centre, which HolbornGeocoder answers.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(51.5174, -0.1200)));
        map.performCameraIdle();
        map.performCameraIdle();
        TextView address = picker.findViewById(R.id.txtAddress);
        // Also requires that the picker has not finished yet, so the done click below is what ends
        // it.
        waitUntil("the address", () -> address.getText().length() > 0 && !picker.isFinishing());
        picker.findViewById(R.id.imgDone).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the planner under the original request, as the system
        // would on return.
        shadowOf(planner).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(View.GONE, planner.findViewById(R.id.btnSetHomeLocation).getVisibility());

        // A fresh position is reported so the Home card can plan from here: "sLat" must be 51.5152
        // and "dLat" must be home's 51.5174.
        locateAt(51.5152, -0.1418);
        waitUntil("my location", () -> planner.currentLocation != null);
        planner.findViewById(R.id.txtHomeLocation).performClick();
        Intent list = shadowOf(planner).getNextStartedActivity();
        // The end name is the address line supplied by HolbornGeocoder.
        assertEquals("High Holborn, London WC1V", list.getStringExtra("end"));
        assertEquals(51.5174, list.getDoubleExtra("dLat", 0), 1e-6);
        assertEquals(51.5152, list.getDoubleExtra("sLat", 0), 1e-6);
    }

    /** "pick from map" starts from where I stand; the map's centre, looked up, becomes the end, and "go" lists the journeys. */
    @Test
    @Config(shadows = HolbornGeocoder.class)
    public void pickTheEndOnTheMap() {
        locateAt(51.5152, -0.1418);
        JourneyPlannerActivityV2 planner = Robolectric.buildActivity(JourneyPlannerActivityV2.class).setup().get();
        // As in planFromHereToASearchedStop, the position is reported again once the planner
        // exists.
        locateAt(51.5152, -0.1418);
        waitUntil("my location", () -> planner.currentLocation != null);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        planner.findViewById(R.id.txtPickFromMap).performClick();
        Intent pick = shadowOf(planner).getNextStartedActivity();
        PickFromMapActivity picker = Robolectric.buildActivity(PickFromMapActivity.class, pick).setup().get();
        GoogleMap map = StartSupport.map(picker, R.id.map_pick_location);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(51.5174, -0.1200)));
        map.performCameraIdle();
        map.performCameraIdle();
        TextView end = picker.findViewById(R.id.txtEndAddress);
        waitUntil("the end's address", () -> end.getText().length() > 0);
        // The start is the position reported above and the end is the map's centre, so "dLng" is
        // -0.1200 and "sLat" is 51.5152.
        picker.findViewById(R.id.fabJourney).performClick();
        Intent list = shadowOf(picker).getNextStartedActivity();
        assertEquals(JourneyPlannerListActivityVersion2.class.getName(), list.getComponent().getClassName());
        assertEquals("High Holborn, London WC1V", list.getStringExtra("end"));
        assertEquals(-0.1200, list.getDoubleExtra("dLng", 0), 1e-6);
        assertEquals(51.5152, list.getDoubleExtra("sLat", 0), 1e-6);
    }

    /** From the journey list, leave out buses and ask for the fewest changes; the list reloads and asks the planner so. */
    @Test
    public void preferencesChangeWhatIsAsked() {
        // The list view's context is the list activity itself.
        JourneyPlannerListActivityVersion2 list = (JourneyPlannerListActivityVersion2) journeyList().getContext();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        EditPreferencesActivity preferences = Robolectric.buildActivity(EditPreferencesActivity.class, edit.intent).setup().get();
        // Clicks row 0 of the transport list and row 1 of the show-me list; per the test's
        // comment, these leave out buses and ask for the fewest changes.
        tapRow(preferences.findViewById(R.id.listTransportBy), 0);
        tapRow(preferences.findViewById(R.id.listShowMe), 1);
        preferences.findViewById(R.id.imgSave).performClick();
        assertTrue(preferences.isFinishing());
        // Returning the result makes the list reload into lvRoutesCJ, a different list view from
        // the lvRoutes used before.
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(preferences).getResultIntent());
        // The journeys for these preferences: without buses the planner has only the walk to offer.
        ListView chosen = list.findViewById(R.id.lvRoutesCJ);
        waitUntil("journeys for the preferences", () -> chosen.getAdapter().getCount() == 1);
        assertEquals(1, ((Journey) chosen.getAdapter().getItem(0)).arrJourneyRoutes.size());
    }

    /** A list option changed after a reset is what is saved. */
    @Test
    public void aChangeAfterAResetIsSaved() {
        JourneyPlannerListActivityVersion2 list = (JourneyPlannerListActivityVersion2) journeyList().getContext();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        EditPreferencesActivity preferences = Robolectric.buildActivity(EditPreferencesActivity.class, edit).setup().get();
        preferences.findViewById(R.id.imgReset).performClick();
        // Runs a second of main-thread work so anything the reset posted is done before the tap;
        // the tap then remains the last change saved.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapRow(preferences.findViewById(R.id.listTransportBy), 0);
        preferences.findViewById(R.id.imgSave).performClick();
        String mode = PreferenceManager.getDefaultSharedPreferences(preferences).getString("mode", "");
        // "mode" is read as a comma-separated list that must be non-empty and leave out "bus". For
        // example, "tube,walking" passes, while "" or "bus,tube" fail.
        assertTrue(mode, !mode.isEmpty() && !List.of(mode.split(",")).contains("bus"));
    }

    private static void tapRow(ListView rows, int position) {
        // Builds a fresh, detached row with no recycled view and clicks it, so the click relies on
        // the listener the adapter sets on the row.
        rows.getAdapter().getView(position, null, rows).performClick();
    }

    /** The device's geocoder: every point is on High Holborn. */
    @Implements(Geocoder.class)
    public static class HolbornGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns the same single address, so
         * every lookup gives "High Holborn, London WC1V".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "High Holborn, London WC1V");
            return Collections.singletonList(address);
        }
    }
}
