package listeners;

import com.pelrera.dortenex.models.JourneyTime;

/** A timetable journey row was tapped. */
public interface JourneyClickListener {
    void onJourneyClick(JourneyTime journeyTime);
}
