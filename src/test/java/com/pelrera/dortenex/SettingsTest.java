package com.pelrera.dortenex;

import android.os.Looper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.dortenex.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More screen's switches, layout change, feedback and the remove-ads purchase. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        BillingClient.setTestSkuDetails(Collections.emptyList());
        BillingClient.setTestPurchase(null);
        StartSupport.settle();
    }

    private static MoreActivityVersion2 openMore() {
        StartSupport.chooseLondon();
        return Robolectric.buildActivity(MoreActivityVersion2.class).setup().get();
    }

    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        StartSupport.waitUntil("the dialog's answer", () -> true);
    }

    /** A display switch is stored and the next More screen shows it as set. */
    @Test
    public void hideMapSwitchIsStoredAndReadBack() {
        MoreActivityVersion2 more = openMore();
        SwitchCompat hideMap = more.findViewById(R.id.sb_hide_map);
        hideMap.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(more).getBoolean("hide_map", false));

        SwitchCompat again = openMore().findViewById(R.id.sb_hide_map);
        assertTrue(again.isChecked());
    }

    /** A region without TfL's data hides the London rows, the timetable switch among them. */
    @Test
    public void anotherRegionHidesTheTimetableSwitch() {
        assertTrue(openMore().findViewById(R.id.sb_hide_tt).isShown());
        AppSettings.saveSelectedRegion(RuntimeEnvironment.getApplication(), new json.JsonMapper().fromJson(StartSupport.json(
                "{'r': 'Toronto', 'displayName': 'Toronto', 'a': [{'src': 'nb', 'a': 'ttc', 'an': 'TTC'}]}"), com.pelrera.dortenex.models.Region.class));
        MoreActivityVersion2 more = Robolectric.buildActivity(MoreActivityVersion2.class).setup().get();
        assertFalse(more.findViewById(R.id.sb_hide_tt).isShown());
    }

    /** Denying puts the switch back and keeps the old layout; allowing stores it and the launcher reopens the main screen in it. */
    @Test
    public void newLayoutSwitchOpensMainVersion4() {
        MoreActivityVersion2 more = openMore();
        SwitchCompat useNew = more.findViewById(R.id.sb_use_new_layout);
        useNew.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(useNew.isChecked());
        assertFalse(AppSettings.isNewAppLayout(more));

        useNew.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(AppSettings.isNewAppLayout(more));
        Intent next = StartSupport.startedBy(more);
        assertEquals(MainActivityVersion4.class.getName(), next.getComponent().getClassName());
        assertTrue(more.isFinishing());
    }

    /** After an update, the one-time dialog asks for the new layout; its "new" choice reopens the main screen in the new layout. */
    @Test
    public void newUiDialogAfterUpdateOpensMainVersion4() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_update", true).putString("new_ui_dialog", "1").apply();
        MoreActivityVersion2 more = openMore();
        View asked = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(BusStopScreenTest.texts(asked), BusStopScreenTest.texts(asked).startsWith(more.getString(R.string.ask_new_ui)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNewUI).performClick();

        assertTrue(AppSettings.isNewAppLayout(more));
        assertEquals(MainActivityVersion4.class.getName(), StartSupport.startedBy(more).getComponent().getClassName());
    }

    /** The More screen's "My routes" tab reopens the main screen on my buses, as a new task. */
    @Test
    public void myRoutesTabOpensMyBuses() {
        MoreActivityVersion2 more = openMore();
        ((BottomNavigationView) more.findViewById(R.id.bottomView)).setSelectedItemId(R.id.menuMyRoutes);

        Intent next = StartSupport.startedBy(more);
        assertEquals(MainActivityVersion3.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_my_buses_as_default", false));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Feedback opens an e-mail to the feedback address with the device details; sharing the app sends a text with its store link. */
    @Test
    public void feedbackSendsAnEmailAndShareSendsTheStoreLink() {
        MoreActivityVersion2 more = openMore();
        more.findViewById(R.id.btn_give_your_feedback).performClick();

        Intent chooser = shadowOf(more).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@sampletransit.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device Information"));

        more.findViewById(R.id.btn_share_app).performClick();
        Intent share = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details"));
    }

    /** The store shows the yearly price; buying ends unpaid and premium stays off. */
    @Test
    public void removeAdsPurchaseEndsUnpaid() throws Exception {
        BillingClient.setTestSkuDetails(Collections.singletonList(new SkuDetails(StartSupport.json(
                "{'productId': 'remove_ads', 'type': 'subs', 'price': '1.99', 'price_currency_code': 'GBP', 'subscriptionPeriod': 'P1Y'}"))));
        MoreActivityVersion2 more = openMore();
        TextView removeAds = more.findViewById(R.id.btn_remove_add);
        StartSupport.waitUntil("the price", () -> removeAds.getText().toString().endsWith("(GBP 1.99 / year)"));

        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.isPremiumStored(more));
        assertEquals(View.VISIBLE, more.findViewById(R.id.ll_restore).getVisibility());
    }

    /** Restore finds no purchase, says so, and premium stays off. */
    @Test
    public void restoreFindsNothing() {
        MoreActivityVersion2 more = openMore();
        more.findViewById(R.id.btn_restore).performClick();
        StartSupport.waitUntil("the restore answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertEquals("Restoration failed.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(AppSettings.isPremiumStored(more));
    }

    /** Only a purchase that the store reports restores premium, which hides the restore row. */
    @Test
    public void ownedPurchaseIsRestored() throws Exception {
        BillingClient.setTestPurchase(new Purchase(StartSupport.json(
                "{'productIds': ['remove_ads'], 'purchaseState': 0, 'purchaseToken': 't1', 'acknowledged': false}"), ""));
        MoreActivityVersion2 more = openMore();
        more.findViewById(R.id.btn_restore).performClick();
        StartSupport.waitUntil("premium", () -> AppSettings.isPremiumStored(RuntimeEnvironment.getApplication()));

        StartSupport.waitUntil("the restore row to go", () -> more.findViewById(R.id.ll_restore).getVisibility() == View.GONE);
    }
}
