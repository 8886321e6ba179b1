/*
 * Opens the main screen with location off, waits until the drawer list has bound a row titled
 * "Journey planner", and taps that row with synthetic touch events. It then checks that the next
 * activity started by the main screen is JourneyPlannerActivityV2.
 */
package com.pelrera.dortenex;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The main screen's drawer: tapping its journey planner row opens the journey planner. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Background tasks of a test finish within it. */
    @After
    public void settle() {
        StartSupport.settle();
    }

    @Test
    public void journeyPlannerRowOpensTheJourneyPlanner() {
        StartSupport.locationOff();
        MainActivityVersion3 main = Robolectric.buildActivity(MainActivityVersion3.class).setup().get();
        // Rows are not yet bound right after setup, so tapping before this wait would find no
        // matching child and fail in tap().
        StartSupport.waitUntil("the drawer rows", () -> StartSupport.shows(main.findViewById(R.id.drawerList), "Journey planner"));

        tap(main.findViewById(R.id.drawerList), "Journey planner");

        assertEquals(JourneyPlannerActivityV2.class.getName(), StartSupport.startedBy(main).getComponent().getClassName());
    }

    /**
     * Searches only the rows currently attached as children of the list and matches the whole
     * title text exactly. It taps the first match at its centre, so a row scrolled out of view
     * counts as absent.
     */
    private static void tap(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                // The centre is taken in the list's coordinates. For example, a row at y 96 with
                // height 48 gives y = 96 + 24 = 120.
                float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // The down and up events share one down time and are 50 ms apart, which keeps them
                // a short tap rather than a held press.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Fails the test with the missing title when no attached row matches it.
        throw new AssertionError("no drawer row " + title);
    }
}
