/*
 * One test of the offers screen. The server holds three offers: two tied to stop ids and one with
 * no stop. The stop history holds one recent stop. The screen must list the offer for that stop
 * and the offer with no stop, leave out the offer for a stop not in history, and set nt_badge to
 * false.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.pelrera.dortenex.models.LocationInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.StopHistoryStore;
import app.dortenex.StopType;

import static org.junit.Assert.assertFalse;

/** The offers screen lists the server's offers for the stops the user saw lately. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void offersForRecentStopsAreListed() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", 'offers': ["
                + "{'title': 'Coffee at Oxford Circus', 'img': '', 'vendor_img': '', 'stop': '490000077E'},"
                + "{'title': 'Lunch at Holborn', 'img': '', 'vendor_img': '', 'stop': '490000173RB'},"
                + "{'title': 'Half-price museum entry', 'img': '', 'vendor_img': ''}]");
        StartSupport.chooseLondon();
        // The database is made fresh before the stop is stored, so the history holds only this
        // stop when the screen opens.
        StartSupport.freshDatabase();
        LocationInfo stop = new LocationInfo();
        // Both ids are set to the stop value of the first offer, and the first offer is the one
        // that must be listed.
        stop.mNapTanId = stop.mLocation_id = "490000077E";
        stop.mLocation_name = "Oxford Circus Station";
        stop.mLatitude = "51.5152";
        stop.mLongitude = "-0.1418";
        // Stored as BUS_STOP_RECENT, the history kind whose stops the offers are filtered by in
        // this test.
        new StopHistoryStore().addLocation(stop, StopType.BUS_STOP_RECENT);

        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersActivity.class)).setup().get();

        View list = offers.findViewById(R.id.lvOffers);
        StartSupport.waitUntil("the offers", () -> StartSupport.shows(list, "Coffee at Oxford Circus")
                && StartSupport.shows(list, "Half-price museum entry"));
        // The Holborn offer names a stop that is not in history, so it must be absent even after
        // the other two appear.
        assertFalse(StartSupport.shows(list, "Lunch at Holborn"));
        // nt_badge is read with default true, so false shows that opening the screen wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(offers).getBoolean("nt_badge", true));
    }
}
