/*
 * Builds map info windows for several kinds of transit marker from one shared map of marker to
 * untyped value. getInfoWindow dispatches on the runtime class of that value: LocationInfo,
 * TubeLine and RailStop each have a builder, and a Stop wrapper is unwrapped by its type field.
 * The bus, tube and rail builders follow one pattern. They show up to two upcoming times, plus a
 * show-more hint when there are more. Otherwise they show a checking message, controlled by the
 * item's isAPICalled flag and the showChecking option. A fresh view is inflated on every call.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.Stop;
import com.pelrera.dortenex.models.TubeLine;

import java.util.ArrayList;
import java.util.HashMap;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Values are untyped; only LocationInfo, TubeLine, RailStop and Stop values produce a window.
     */
    private HashMap<Marker, Object> infoByMarker;
    /**
     * When false, the checking text is hidden even while no times have been fetched yet.
     */
    private boolean showChecking;

    public MapInfoWindowAdapter(Context context, HashMap<Marker, Object> infoByMarker, boolean showChecking) {
        this.context = context;
        this.infoByMarker = infoByMarker;
        this.showChecking = showChecking;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(Marker marker) {

        // Null, unmapped and unrecognised markers return null. Because getInfoContents also
        // returns null, the map then uses its default window.
        if (null != marker && infoByMarker.containsKey(marker)) {

            Object info = infoByMarker.get(marker);

            if (info instanceof LocationInfo) {
                return buildLocationWindow((LocationInfo) info);
            } else if (info instanceof TubeLine) {

                return buildTubeWindow((TubeLine) info);

            } else if (info instanceof RailStop) {

                return buildRailWindow((RailStop) info);

            } else if (info instanceof Stop) {
                Stop stop = (Stop) info;
                // Example: a Stop of type BUS is shown through its locationInfo with the same
                // builder as a bare LocationInfo.
                if (stop.type == Stop.Type.NONE) {
                    return buildStopWindow(stop.details);
                } else if (stop.type == Stop.Type.BUS) {
                    return buildLocationWindow(stop.locationInfo);
                } else if (stop.type == Stop.Type.TUBE) {
                    return buildTubeWindow(stop.tubeLine);
                }
                // Any Stop type other than NONE, BUS or TUBE falls through to the rail builder
                // using stop.railStop.
                return buildRailWindow(stop.railStop);
            }
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private View buildLocationWindow(LocationInfo locationInfo) {

        // Inflated without a parent, which is why the InflateParams lint warning is suppressed on
        // getInfoWindow.
        View mapMarker = inflater.inflate(R.layout.new_balloon_overlay, null);

        TextView txtSpi = mapMarker.findViewById(R.id._spi);
        TextView txtLocation = mapMarker.findViewById(R.id._location);
        TextView txtLocCode = mapMarker.findViewById(R.id._location_code);
        TextView txtSubtitile = mapMarker.findViewById(R.id.subtitle);
        RecyclerView rvTimes = mapMarker.findViewById(R.id.rvTimes);
        TextView txtChecking = mapMarker.findViewById(R.id.txtChecking);
        TextView txtShowDetails = mapMarker.findViewById(R.id.txtShowMore);


        // A null list and an empty list both take the checking branch.
        if (null != locationInfo.arrTimes && locationInfo.arrTimes.size() != 0) {
            txtChecking.setVisibility(View.GONE);
            rvTimes.setVisibility(View.VISIBLE);

            // Only the first two times are shown, from a copy; the model's list is left whole.
            // Example: five times show two, with the show-more text visible.
            if (locationInfo.arrTimes.size() > 2) {
                txtShowDetails.setVisibility(View.VISIBLE);
            } else {
                txtShowDetails.setVisibility(View.GONE);
            }

            EventInfoAdapter adapter = new EventInfoAdapter(context, new ArrayList<>(locationInfo.arrTimes.subList(0, Math.min(2, locationInfo.arrTimes.size()))));
            // A new layout manager and adapter are attached on each build because the RecyclerView
            // is new every time.
            rvTimes.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            rvTimes.setAdapter(adapter);
        } else {
            rvTimes.setVisibility(View.GONE);
            txtChecking.setVisibility(View.VISIBLE);

            // Example: no times, isAPICalled false and showChecking true shows the checking text.
            // Once isAPICalled turns true with still no times, the row is hidden instead of
            // repeating the message.
            if(locationInfo.isAPICalled || !showChecking){
                txtChecking.setText("");
                txtChecking.setVisibility(View.GONE);
            }else {
                txtChecking.setText(R.string.checking);
            }
        }

        // A null id and an id of only spaces both hide the code row.
        if (null != locationInfo.mLocation_id && !TextUtils.isEmpty(locationInfo.mLocation_id.trim())) {
            txtLocCode.setVisibility(View.VISIBLE);
            txtLocCode.setText(locationInfo.mLocation_id);
        } else {
            txtLocCode.setVisibility(View.GONE);
        }

        // The literal string "null", in any case, is treated like a missing indicator. Missing
        // indicators get the red circle for TfL stops and blank text otherwise.
        if (!TextUtils.isEmpty(locationInfo.mSPI) && !locationInfo.mSPI.equalsIgnoreCase("null")) {

            String spiText = TransitUtils.getSpiText(locationInfo);
            txtSpi.setText(spiText);
        } else {

            if(locationInfo.isTfL()){
                txtSpi.setBackgroundResource(R.drawable.redcircle_tfl);
            }else {
                txtSpi.setText("");
            }
        }

        // With an empty name the location view keeps its layout text.
        if (!TextUtils.isEmpty(locationInfo.mLocation_name)) {
            txtLocation.setText(TransitUtils.getLocationDisplayName(locationInfo));
        }

        if (!TextUtils.isEmpty(locationInfo.mSubtitle)) {
            txtSubtitile.setText(locationInfo.mSubtitle);
            txtSubtitile.setVisibility(View.VISIBLE);
        } else {
            txtSubtitile.setVisibility(View.GONE);
        }

        return mapMarker;
    }


    private View buildStopWindow(BusStop stop) {

        View mapMarker = inflater.inflate(R.layout.layout_info_window_stop_details, null, false);

        TextView txtStopName = mapMarker.findViewById(R.id.txtStopName);
        txtStopName.setText(stop.StopPointName);

        return mapMarker;
    }

    private View buildRailWindow(RailStop stop) {

        // Rail and tube windows share one layout. The icon comes from TransitUtils.getModeIcon,
        // given the stop name and the AppSettings.isNmEnabled setting.
        View mapMarker = inflater.inflate(R.layout.info_window_tube_line, null);

        TextView txtLocation = mapMarker.findViewById(R.id.txtStopName);
        TextView txtChecking = mapMarker.findViewById(R.id.txtChecking);
        ImageView imgTube = mapMarker.findViewById(R.id.imgTube);
        RecyclerView rvTimes = mapMarker.findViewById(R.id.rvTimes);
        TextView txtShowDetails = mapMarker.findViewById(R.id.txtShowMore);


        txtLocation.setText(stop.locationName);
        imgTube.setImageResource(TransitUtils.getModeIcon(stop.locationName, AppSettings.isNmEnabled(context)));

        if (null != stop.arRailTimes && stop.arRailTimes.size() != 0) {
            txtChecking.setVisibility(View.GONE);
            rvTimes.setVisibility(View.VISIBLE);

            // Same two-entry cut as for bus times; the stop's own list is left whole.
            if (stop.arRailTimes.size() > 2) {
                txtShowDetails.setVisibility(View.VISIBLE);
            } else {
                txtShowDetails.setVisibility(View.GONE);
            }

            // ignoreClick is passed as the row click callback, so rows inside the window react to
            // nothing.
            RailDeparturesAdapter adapter = new RailDeparturesAdapter(context, new ArrayList<>(stop.arRailTimes.subList(0, Math.min(2, stop.arRailTimes.size()))), MapInfoWindowAdapter::ignoreClick);
            rvTimes.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            rvTimes.setAdapter(adapter);
        } else {
            rvTimes.setVisibility(View.GONE);
            txtChecking.setVisibility(View.VISIBLE);
            if(stop.isAPICalled || !showChecking){
                txtChecking.setText("");
                txtChecking.setVisibility(View.GONE);
            }else {
                txtChecking.setText(R.string.checking);
            }
        }

        return mapMarker;
    }

    private View buildTubeWindow(TubeLine tubeLine) {

        View mapMarker = inflater.inflate(R.layout.info_window_tube_line, null);

        TextView txtLocation = mapMarker.findViewById(R.id.txtStopName);
        TextView txtChecking = mapMarker.findViewById(R.id.txtChecking);
        ImageView imgTube = mapMarker.findViewById(R.id.imgTube);
        RecyclerView rvTimes = mapMarker.findViewById(R.id.rvTimes);
        TextView txtShowDetails = mapMarker.findViewById(R.id.txtShowMore);


        txtLocation.setText(tubeLine.name);
        imgTube.setImageResource(TransitUtils.getModeIcon(tubeLine.name, AppSettings.isNmEnabled(context)));

        if (null != tubeLine.arrTimes && tubeLine.arrTimes.size() != 0) {
            txtChecking.setVisibility(View.GONE);
            rvTimes.setVisibility(View.VISIBLE);

            // Same two-entry cut, made by the adapter's item count; the TubeLine list is left
            // whole.
            if (tubeLine.arrTimes.size() > 2) {
                txtShowDetails.setVisibility(View.VISIBLE);
            } else {
                txtShowDetails.setVisibility(View.GONE);
            }

            // The adapter receives the whole TubeLine rather than a trimmed list.
            InfoWindowTubeTimesAdapter adapter = new InfoWindowTubeTimesAdapter(context, tubeLine);
            rvTimes.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            rvTimes.setAdapter(adapter);
        } else {
            rvTimes.setVisibility(View.GONE);
            txtChecking.setVisibility(View.VISIBLE);
            if(tubeLine.isAPICalled || !showChecking){
                txtChecking.setText("");
                txtChecking.setVisibility(View.GONE);
            }else {
                txtChecking.setText(R.string.checking);
            }
        }

        return mapMarker;
    }

    /**
     * Empty handler handed to RailDeparturesAdapter wherever a click callback is required.
     */
    private static void ignoreClick(View view){
        //ignore click
    }
}
