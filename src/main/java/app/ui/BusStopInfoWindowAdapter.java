/*
 * Builds the custom map info window for bus stop markers by looking up each marker's BusStop in a
 * map shared with the caller. getInfoWindow inflates a fresh balloon layout on every call and
 * fills in the title, stop indicator and stop code only when the marker is found. Because that
 * view is always returned, the map never falls back to getInfoContents.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusStop;

import java.util.HashMap;

public class BusStopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Kept by reference rather than copied, so markers the caller adds to this map later are found
     * too.
     */
    private HashMap<Marker, BusStop> stopsByMarker;
    private LayoutInflater inflater = null;

    public BusStopInfoWindowAdapter(Context context, HashMap<Marker, BusStop> stopsByMarker) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.stopsByMarker = stopsByMarker;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // Inflated with no parent on each call. A null or unmapped marker still gets this empty
        // balloon rather than null.
        View mapMarker = inflater.inflate(R.layout.balloon_overlay, null);

        if (null != marker) {

            String title = marker.getTitle();

            final BusStop item = stopsByMarker.get(marker);
            if (null != item) {

                String spi = item.StopPointIndicator;

                TextView txtTop = mapMarker.findViewById(R.id.balloon_item_title);
                txtTop.setText(title);

                TextView txtBot = mapMarker.findViewById(R.id.balloon_item_snippet);
                // The snippet line is always cleared; the marker's own snippet is not shown.
                txtBot.setText("");

                // With an empty indicator the text keeps its layout default and the circle
                // background is shown instead.
                if(!TextUtils.isEmpty(spi)){
                    TextView txtSpi = mapMarker.findViewById(R.id._spi);
                    txtSpi.setText(spi);
                }
                else{
                    TextView txtSpi = mapMarker.findViewById(R.id._spi);
                    txtSpi.setBackgroundResource(R.drawable.redcircle_tfl);
                }

                TextView txtLocCode = mapMarker.findViewById(R.id._location_code);
                // StopCode1 must be non-null here because it is trimmed before the check. A code
                // of only spaces counts as empty and hides the row.
                if(!TextUtils.isEmpty(item.StopCode1.trim())) {
                    txtLocCode.setVisibility(View.VISIBLE);
                    txtLocCode.setText(item.StopCode1);
                }
                else{
                    txtLocCode.setVisibility(View.GONE);
                }
            }
        }
        return mapMarker;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
