/*
 * A ListView adapter listing top-up locations by name, address and zip code. Rows are recycled,
 * with their views cached in a LocationViewHolder kept as the row's tag. Each row's street-view
 * button opens StreetViewActivity's confirm dialog with that location's coordinates. The list
 * passed in is used directly, not copied.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StreetViewActivity;
import com.pelrera.dortenex.models.OysterTopUpLocation;

import java.util.ArrayList;

import app.dortenex.AppSettings;

/**
 * Adapter to fill the Oyster top up location list
 * <li>Handles the street view button click event</li>
 */
public class OysterTopUpAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<OysterTopUpLocation> locations;
    private SharedPreferences preferences;

    /**
     * Keeps the caller's list itself, so changes to it appear after notifyDataSetChanged.
     */
    public OysterTopUpAdapter(SharedPreferences preferences, Context con, ArrayList<OysterTopUpLocation> data) {
        this.context = con;
        this.locations = data;
        this.preferences = preferences;

    }

    private void openStreetView(OysterTopUpLocation locationInfo, View v) {
        // Only the coordinates and this adapter's simple class name are passed; the other three
        // arguments are null.
        StreetViewActivity.showConfirmDialog(context, null, null, null, new LatLng(locationInfo.lat, locationInfo.lng), OysterTopUpAdapter.class.getSimpleName());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LocationViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are inflated only when there is nothing to recycle, and the layout is chosen by
        // isNewAppLayout at that moment. A recycled row keeps the layout it was first built with.
        if (convertView == null) {
            holder = new LocationViewHolder();
            // Inflated with a null parent, so the parent's layout params are not applied to the
            // root.
            convertView = mInflater.inflate(AppSettings.isNewAppLayout(context) ? R.layout.list_item_oyster_top_up_location_v2 : R.layout.list_item_oyster_top_up_location, null, false);
            holder.spi = convertView.findViewById(R.id._spi);
            holder.locationName = convertView.findViewById(R.id.txtLocationName);
            holder.address = convertView.findViewById(R.id.txtAddress);
            holder.zipCode = convertView.findViewById(R.id.txtZipCode);
            holder.streetViewButton = convertView.findViewById(R.id.imgStreetView);
            convertView.setTag(holder);
        } else {
            holder = (LocationViewHolder) convertView.getTag();
        }


        final OysterTopUpLocation locationInfo = locations.get(position);

        holder.locationName.setText(locationInfo.name);
        holder.address.setText(locationInfo.address);
        holder.zipCode.setText(locationInfo.zip_code);
        // The listener is set again on every bind, so a recycled button opens the location now
        // shown, not the one it first showed.
        holder.streetViewButton.setOnClickListener(view -> openStreetView(locationInfo, view));
        return convertView;
    }

    @Override
    public OysterTopUpLocation getItem(int position) {
        return locations.get(position);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * view holder class
     */
    private class LocationViewHolder {
        /**
         * Cached view lookups, filled once when the row is first inflated.
         */
        TextView spi;
        TextView locationName;
        TextView address;
        TextView zipCode;
        ImageView streetViewButton;
    }
}
