package com.pelrera.dortenex.models;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteTimesTest {

    @Test
    public void arrivalTravelsThroughAParcelFieldForField() {
        RouteTimes t = new RouteTimes();
        t.lineName = "73";
        t.timeToStation = 240;
        t.currentLocation = "Oxford Circus";
        t.modeName = "bus";
        Parcel p = Parcel.obtain();
        t.writeToParcel(p, 0);
        p.setDataPosition(0);
        RouteTimes back = RouteTimes.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("73", back.lineName);
        assertEquals(240, back.timeToStation);
        assertEquals("Oxford Circus", back.currentLocation);
        assertEquals("bus", back.modeName);
        assertNull(back.towards);
    }
}
