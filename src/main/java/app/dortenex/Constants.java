package app.dortenex;

import com.google.android.gms.maps.model.LatLng;

/**
 * Screen tags saved as the last screen viewed, and the map's default centre.
 */
public final class Constants {

    public static final String mainActivityTag = "main";
    public static final String journeyPlannerTag = "journey_planner";
    public static final String cyclesTag = "cycles";
    public static final String statusUpdateTag = "status_update";
    public static final String trafficCamsTag = "traffic_cams";

    public static final LatLng londonCenter = new LatLng(51.5074, -0.1278);

    private Constants() {
    }
}
