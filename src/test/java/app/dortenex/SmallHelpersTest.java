package app.dortenex;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmallHelpersTest {

    /** StopHistoryStore keeps every list in one table, told apart by the code. */
    @Test
    public void everyStopTypeHasItsOwnCode() {
        Set<String> codes = new HashSet<>();
        for (StopType type : StopType.values()) {
            codes.add(type.getCode());
        }
        assertEquals(StopType.values().length, codes.size());
        assertSame(StopType.TUBE_STOP_RECENT_SEARCHED, BusStopListType.TUBE_STOP_RECENT_SEARCHED);
        assertSame(StopType.TUBE_STOP_FAV, StopEventType.TUBE_STOP_FAV);
    }

    /** AlarmReceiver carries a Parcelable through a PendingIntent as bytes. */
    @Test
    public void parcelableSurvivesTheBytes() {
        Point back = ParcelUtils.fromBytes(ParcelUtils.toBytes(new Point(3, 4)), Point.CREATOR);
        assertEquals(new Point(3, 4), back);
    }

    @Test
    public void titleCase() {
        assertEquals("Oxford Circus Station", TextUtil.toTitleCase("OXFORD circus station"));
    }
}
