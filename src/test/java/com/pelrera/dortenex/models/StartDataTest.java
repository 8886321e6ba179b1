package com.pelrera.dortenex.models;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.transit.TflApi;

import static org.junit.Assert.assertEquals;

/** The JSON that the start reads (a nearest-stops answer) maps onto the models and travels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartDataTest {

    @Test
    public void nearestAnswerSplitsBusStopsFromStationsAndSurvivesTheSavedState() {
        NearestAPIRes res = TflApi.parseNearestResponse("{\"m\":["
                + "{\"i\":\"47847\",\"id\":\"490000077E\",\"n\":\"Oxford Circus\",\"s\":\"OE\",\"lt\":\"51.5152\","
                + "\"lg\":\"-0.1418\",\"r\":\"[{\\\"id\\\":\\\"73\\\",\\\"n\\\":\\\"73\\\"}]\",\"src\":\"tfl\",\"m\":\"bus\"},"
                + "{\"i\":\"0\",\"n\":\"skipped\"},"
                + "{\"i\":\"OXC\",\"id\":\"940GZZLUOXC\",\"n\":\"Oxford Circus Underground\",\"lt\":\"51.5154\","
                + "\"lg\":\"-0.1415\",\"r\":\"victoria\",\"m\":\"tube\"}]}");
        assertEquals(1, res.arrLocationInfos.size());
        assertEquals(1, res.arrTubeLines.size());

        Bundle state = new Bundle();
        state.putParcelable("nearest_data", res);
        Parcel p = Parcel.obtain();
        state.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle restored = p.readBundle(NearestAPIRes.class.getClassLoader());
        p.recycle();
        NearestAPIRes back = restored.getParcelable("nearest_data");
        LocationInfo stop = back.arrLocationInfos.get(0);
        assertEquals("Oxford Circus", stop.mLocation_name);
        assertEquals("490000077E", stop.mNapTanId);
        assertEquals("73", stop.mText.get(0).id);
        assertEquals(3, stop.mLastAccessedAt);
        assertEquals(1, back.arrTubeLines.size());
    }
}
