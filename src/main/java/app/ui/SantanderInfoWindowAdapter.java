/*
 * Builds the whole pop-up window for a bike-docking-station map marker. It looks the station up in
 * a marker-keyed map and shows the station's name, its bike count, its free-dock count, and a
 * wheel filled by the share of docks that hold bikes. Markers with no entry still get the layout,
 * showing its default texts.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.SantanderCycle;
import com.pelrera.dortenex.models.SantanderProperties;
import com.pelrera.dortenex.views.ProgressWheel;

import java.util.HashMap;
import java.util.Locale;

public class SantanderInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final HashMap<Marker, SantanderCycle> cyclesByMarker;
    private final LayoutInflater inflater;

    public SantanderInfoWindowAdapter(Context context, HashMap<Marker, SantanderCycle> cyclesByMarker) {
        this.cyclesByMarker = cyclesByMarker;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getInfoWindow(@NonNull final Marker marker) {
        View layout = inflater.inflate(R.layout.item_santander_info_window, null);
        if (cyclesByMarker.containsKey(marker)) {
            int bikes = 0;
            int spaces = 0;
            SantanderCycle santander = this.cyclesByMarker.get(marker);
            TextView title = layout.findViewById(R.id.txtTitle);
            TextView txtBikes = layout.findViewById(R.id.txtBikes);
            TextView txtEmptySlots = layout.findViewById(R.id.txtEmpty);
            ProgressWheel progressWheel = layout.findViewById(R.id.pwStatus);
            if (santander != null) {
                // Keys match case-insensitively, values must parse as integers or parseInt throws,
                // and a repeated key overwrites the earlier value.
                for (SantanderProperties property : santander.arrSantanderPropertis) {
                    if (property.key.equalsIgnoreCase("NbEmptyDocks")) {
                        spaces = Integer.parseInt(property.value);
                    } else if (property.key.equalsIgnoreCase("NbBikes")) {
                        bikes = Integer.parseInt(property.value);
                    }
                }
                title.setText(santander.commonName);
            }
            int sum = spaces + bikes;
            txtBikes.setText(String.format(Locale.getDefault(), "%d Bikes", bikes));
            txtEmptySlots.setText(String.format(Locale.getDefault(), "%d Spaces", spaces));
            // Max is bikes plus spaces, so 7 bikes and 3 spaces fill 7 of 10; with both zero the
            // max falls back to 100 and a progress of 0 draws an empty wheel.
            progressWheel.setMax(sum == 0 ? 100 : sum);
            progressWheel.setProgress(bikes);
        }
        return layout;
    }

    @Override
    public View getInfoContents(@NonNull Marker marker) {
        // getInfoWindow never returns null, so the map uses that window and this method's result
        // is not used.
        return null;
    }
}
