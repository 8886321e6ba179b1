/*
 * Saves the status update screen as the last screen in the default preferences and turns location
 * off before the main screen starts. The main screen must then start StatusUpdateActivity and
 * finish itself, so it is replaced rather than stacked under it.
 */
package com.pelrera.dortenex;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dortenex.Constants;
import app.dortenex.TransitUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen reopens the screen used last (status updates here) in its place. */
@RunWith(RobolectricTestRunner.class)
public class LastScreenTest {

    /** Background tasks of a test finish within it. */
    @After
    public void settle() {
        StartSupport.settle();
    }

    @Test
    public void mainScreenReopensTheLastScreen() {
        // This is written before the activity is built because the redirect is checked right after
        // setup; a value saved later would not be seen in time.
        TransitUtils.saveLastScreen(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()),
                Constants.statusUpdateTag);
        StartSupport.locationOff();

        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();

        // startedBy reads the intent the main screen started during setup.
        assertEquals(StatusUpdateActivity.class.getName(), StartSupport.startedBy(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
