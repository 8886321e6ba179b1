/*
 * Binds a list of saved MyAddress entries to rows of a BaseAdapter list, with a view holder
 * caching each row's child views. Each row shows a category icon loaded through Glide, the address
 * line, an optional vicinity line and, once a user location is set, the distance to the address. A
 * remove icon appears only when removal is switched on and the compact layout is off, and tapping
 * it hands the row's position and address to the RemoveListener. The adapter holds the caller's
 * own list, so the caller's changes to it show after notifyDataSetChanged.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.MyAddress;

import java.util.ArrayList;

import listeners.RemoveListener;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class AddressAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied: getCount and getView read the caller's list directly, so the
     * caller's additions or removals take effect on the next refresh.
     */
    private final ArrayList<MyAddress> addresses;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Stays null until setUserLocation is called; while it is null, getView leaves the distance
     * text as it is.
     */
    private LatLng userLocation;
    private final RemoveListener listener;
    private boolean showRemove = false;
    /**
     * Read once from AppSettings when the adapter is built and final, so a later change to the
     * setting only applies to a new adapter.
     */
    private final boolean compactLayout;
    private boolean journeyMode;

    /**
     * Leaves journeyMode false, so with the compact layout this constructor always picks the plain
     * v2 row.
     */
    public AddressAdapter(Context context, ArrayList<MyAddress> addresses, RemoveListener listener) {
        this.context = context;
        this.addresses = addresses;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        compactLayout = AppSettings.isNewAppLayout(context);
    }
    public AddressAdapter(Context context, ArrayList<MyAddress> addresses, RemoveListener listener, boolean journeyMode) {
        this.context = context;
        this.addresses = addresses;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        compactLayout = AppSettings.isNewAppLayout(context);
        this.journeyMode = journeyMode;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View view, ViewGroup group) {

        AddressViewHolder viewHolder;

        // The layout is chosen only when a new view is inflated: the older row unless the compact
        // setting is on, and then the journey or plain v2 row. A recycled view keeps the layout it
        // was created with.
        if (view == null) {
            viewHolder = new AddressViewHolder();
            int layout = R.layout.simple_list_item_red;
            if(compactLayout) {
                if (journeyMode) {
                    layout = R.layout.simple_list_item_red_journey_v2;
                } else {
                    layout = R.layout.simple_list_item_red_v2;
                }
            }
            view = inflater.inflate(layout, group, false);
            viewHolder.locationText = view.findViewById(R.id.txtLocation);
            viewHolder.vicinityText = view.findViewById(R.id.txtVicinity);
            viewHolder.distanceText = view.findViewById(R.id.textDistance);
            viewHolder.removeButton = view.findViewById(R.id.imgRemove);
            viewHolder.categoryIcon = view.findViewById(R.id.imgCategory);
            // store the holder with the view.
            view.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            viewHolder = (AddressViewHolder) view.getTag();
        }

        // A position past the end of the list returns the view without binding new data.
        if ((addresses.size()) > position) {
            final MyAddress address = addresses.get(position);
            if (null != address) {
                Glide.with(context).load(TransitUtils.getPlaceCategoryIcon(address.category)).into(viewHolder.categoryIcon);
                viewHolder.locationText.setText(address.addressLine);
                // TextUtils.isEmpty also covers null, so a missing vicinity hides the line;
                // otherwise the text goes through TransitUtils.fromHtml before display.
                if(TextUtils.isEmpty(address.vicinity)) {
                    viewHolder.vicinityText.setVisibility(View.GONE);
                } else {
                    viewHolder.vicinityText.setVisibility(View.VISIBLE);
                    viewHolder.vicinityText.setText(TransitUtils.fromHtml(address.vicinity));
                }
                if(userLocation != null) {
                    // Coordinates of exactly 0,0 are treated as unknown, so the distance is hidden
                    // instead of being measured from the user's position.
                    if(address.latitude == 0 && address.longitude == 0) {
                        viewHolder.distanceText.setVisibility(View.GONE);
                    } else {
                        viewHolder.distanceText.setVisibility(View.VISIBLE);
                        viewHolder.distanceText.setText(TransitUtils.formatDistance(context, address.latitude, address.longitude, userLocation.latitude, userLocation.longitude));
                    }
                }
            }

            // The remove icon is never offered in the compact layout, whatever showRemove says.
            // The click listener is set on every bind, so it carries this row's position and
            // address and not those of the row the recycled view last showed.
            if (showRemove && !compactLayout) {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setOnClickListener(view1 -> onRemove(position, address, view1));
            } else {
                viewHolder.removeButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void onRemove(final int position, MyAddress address, View view) {
        listener.onAddressRemoved(position, address);
    }

    public void setUserLocation(LatLng userLocation) {
        this.userLocation = userLocation;
    }

    /**
     * Only rows bound afterwards see the new value; the adapter does not refresh itself here.
     */
    public void setShowRemove(boolean showRemove) {
        this.showRemove = showRemove;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class AddressViewHolder {
        TextView locationText, vicinityText;
        ImageView removeButton;
        TextView distanceText;
        ImageView categoryIcon;
    }
}
