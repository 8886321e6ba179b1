package app.dortenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.pelrera.dortenex.models.Region;
import com.pelrera.dortenex.models.ServiceMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSettingsTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().commit();
    }

    /** SplashActivity goes straight on when a region name is stored, and reads .r without a null check. */
    @Test
    public void selectedRegionRoundTripsAndIsNeverNull() {
        Region none = AppSettings.getSelectedRegion(context);
        assertNotNull(none);
        assertTrue(TextUtils.isEmpty(none.r));

        Region london = new Region();
        london.r = "London";
        london.minlt = 51.4;
        london.maxlt = 51.6;
        london.minlg = -0.2;
        london.maxlg = 0.0;
        AppSettings.saveSelectedRegion(context, london);

        Region back = AppSettings.getSelectedRegion(context);
        assertEquals("London", back.r);
        assertTrue(AppSettings.isTflRegion(context));
        assertEquals(51.5, AppSettings.getRegionCenter(context).latitude, 1e-9);
        assertEquals(-0.1, AppSettings.getRegionCenter(context).longitude, 1e-9);
    }

    /** SplashActivity clears the new-layout flag before opening the main screen. */
    @Test
    public void layoutFlagRoundTrips() {
        AppSettings.setNewAppLayout(context, true);
        assertTrue(AppSettings.isNewAppLayout(context));
        assertTrue(AppSettings.useNewLayout(context));
        AppSettings.setNewAppLayout(context, false);
        assertFalse(AppSettings.isNewAppLayout(context));
    }

    /** Keys that other classes write by name are the ones read here. */
    @Test
    public void readsTheKeysOtherClassesWrite() {
        assertFalse(AppSettings.isNmEnabled(context));
        assertFalse(AppSettings.isPpDialogShownUmp(context));
        assertFalse(AppSettings.isMapHidden(context));
        prefs.edit().putBoolean("is_n_m", true).putBoolean("pp_dialog_shown_ump", true)
                .putBoolean("hide_map", true).putString("show_report_icon", "true").commit();
        assertTrue(AppSettings.isNmEnabled(context));
        assertTrue(AppSettings.isPpDialogShownUmp(context));
        assertTrue(AppSettings.isMapHidden(context));
        assertTrue(AppSettings.isReportIconShown(context));
    }

    @Test
    public void nothingGrantsPremium() {
        AppSettings.markRewardTime(context);
        AppSettings.markRatingShown(context);
        AppSettings.saveVehicleAlert(context, "id", "true", 7);
        assertFalse(AppSettings.hasPremium(context));
        assertFalse(AppSettings.isPremiumUser(context));
        assertFalse(AppSettings.isPremiumStored(context));
    }

    @Test
    public void serverMessagesKeepTheirReadMark() {
        AppSettings.saveServiceMessages(context, "[{\"id\":\"a\",\"msg\":\"one\"},{\"id\":\"b\",\"msg\":\"two\"}]", true);
        ArrayList<ServiceMessage> messages = AppSettings.getServiceMessages(context, null, false);
        assertEquals(2, messages.size());
        messages.get(0).isRead = true;
        AppSettings.saveServiceMessages(context, new com.google.gson.Gson().toJson(messages), false);

        AppSettings.saveServiceMessages(context, "[{\"id\":\"a\",\"msg\":\"one\"},{\"id\":\"c\",\"msg\":\"three\"}]", true);
        ArrayList<ServiceMessage> again = AppSettings.getServiceMessages(context, null, false);
        assertEquals(2, again.size());
        assertTrue(again.get(0).isRead);
        assertFalse(again.get(1).isRead);
        assertEquals(1, AppSettings.getServiceMessages(context, null, true).size());
    }

    @Test
    public void savedLocationRoundTrips() {
        assertNull(AppSettings.getSavedLocation(prefs));
        AppSettings.saveLocation(prefs, 51.5074, -0.1278);
        Location location = AppSettings.getLastLocation(prefs);
        assertEquals(51.5074, location.getLatitude(), 1e-9);
        assertEquals(-0.1278, location.getLongitude(), 1e-9);
    }

    @Test
    public void trackingMatchesVehicleAndRoute() {
        com.pelrera.dortenex.models.LocationInfo info = new com.pelrera.dortenex.models.LocationInfo();
        info.mNapTanId = "490000001";
        AppSettings.saveTrackingInfo(context, info, "LX11ABC", "73");
        assertTrue(AppSettings.isTrackingFor(context, "LX11ABC", "73"));
        assertFalse(AppSettings.isTrackingFor(context, "LX11ABC", "38"));
        AppSettings.clearTrackingInfo(context);
        assertFalse(AppSettings.isTrackingFor(context, "LX11ABC", "73"));
    }
}
