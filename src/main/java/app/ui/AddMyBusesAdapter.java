/*
 * Shows stops as rows, each holding a column of per-route checkboxes that add or remove that route
 * at that stop in a LocationTable store. On the first bind of a row, the item's route list (mText)
 * becomes SingleMyBus entries whose checked state is read from the store. Those entries are cached
 * on the AddMyBuses item itself, so later binds reuse them instead of querying again. Each bind
 * clears and rebuilds the row's checkbox views, and a checkbox change updates the cached flag
 * before inserting or deleting the matching store row.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.AddMyBuses;
import com.pelrera.dortenex.models.LocationInfo;
import com.pelrera.dortenex.models.Route;
import com.pelrera.dortenex.models.SingleMyBus;

import java.util.ArrayList;

import app.dortenex.AppSettings;
import app.db.LocationTable;

public class AddMyBusesAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Read once in the constructor, so a later change to the layout setting does not affect an
     * existing adapter; it picks both the row layout and the per-route layout.
     */
    private final boolean newLayout;
    private final ArrayList<AddMyBuses> buses;
    private final LayoutInflater inflater;
    /**
     * Queried while building a row's cached entries and written by every checkbox listener in
     * getView.
     */
    private final LocationTable myBusesStore;

    public AddMyBusesAdapter(Activity activity, ArrayList<AddMyBuses> buses) {
        this.activity = activity;
        newLayout = AppSettings.isNewAppLayout(activity);
        this.buses = buses;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myBusesStore = new LocationTable();
    }

    /**
     * A null or empty list both report zero rows, so getView is never called for them.
     */
    public int getCount() {
        if (buses != null && buses.size() > 0) {
            return buses.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
       AddMyBusesViewHolder holder = null;
        // Lookups run only for a newly inflated row; a recycled row gets its holder back from the
        // view tag.
        if (convertView == null) {
            if (newLayout) {
                convertView = inflater.inflate
                        (R.layout.list_item_add_buses_v2, parent, false);
            } else {
                convertView = inflater.inflate
                        (R.layout.list_item_add_buses, parent, false);
            }
            holder = new AddMyBusesViewHolder();
            holder.locationText = convertView.findViewById(R.id._location);
            holder.subtitleText = convertView.findViewById(R.id.subtitle);
            holder.spiText = convertView.findViewById(R.id._spi);
            holder.busesContainer = convertView.findViewById(R.id.llMyBusesToAdd);
            convertView.setTag(holder);
        } else {
            holder = (AddMyBusesViewHolder) convertView.getTag();
        }
        if (buses.get(position) != null) {
            holder.locationText.setText(buses.get(position).mLocation_name);
            // A non-empty SPI gets the red circle with its text; otherwise the other circle is
            // used and the text is cleared, so a recycled row does not keep the previous stop's
            // SPI.
            if (buses.get(position).mSPI != null && buses.get(position).mSPI.length() >= 1) {
                holder.spiText.setBackgroundResource(R.drawable.redcircle);
                holder.spiText.setText(buses.get(position).mSPI);
            } else {
                holder.spiText.setBackgroundResource(R.drawable.redcircle_tfl);
                holder.spiText.setText("");
            }
            holder.subtitleText.setText(buses.get(position).mSubtitle);
            // The cache is built only while arrMyBuses is empty, so the store is queried once per
            // stop. The list is expected to exist already, because entries are appended to it.
            if (buses.get(position).arrMyBuses == null || buses.get(position).arrMyBuses.size() == 0) {
                for (Route route : buses.get(position).mText) {
                   SingleMyBus busObject = new SingleMyBus();
                    // The trimmed route name is both the store lookup key and the event name saved
                    // later on insert or delete.
                    final String event_name = route.name.trim();
                    busObject.event_name = event_name;
                    busObject.isAddedToMyBuses = myBusesStore.hasLocation(event_name, buses.get(position).mLocation_id);
                    buses.get(position).arrMyBuses.add(busObject);
                }
            }
            // A recycled container still holds the previous row's checkboxes, so it is emptied
            // before the cached entries are re-added.
            holder.busesContainer.removeAllViews();
            if (buses.get(position).arrMyBuses.size() > 0) {
                for (int i = 0; i < buses.get(position).arrMyBuses.size(); i++) {
                   View view;
                    if (newLayout) {
                        view = inflater.inflate(R.layout.list_item_add_single_my_bus_v2, holder.busesContainer, false);
                    } else {
                        view = inflater.inflate(R.layout.list_item_add_single_my_bus, holder.busesContainer, false);
                    }
                    final TextView _bus_number = view.findViewById(R.id.text);
                    final AppCompatCheckBox chkAddMyBus = view.findViewById(R.id.chkAddMyBus);
                    _bus_number.setText(buses.get(position).arrMyBuses.get(i).event_name.trim());
                    // Appending at the current child count keeps child order equal to arrMyBuses
                    // order, which the listener relies on through _i.
                    holder.busesContainer.addView(view, holder.busesContainer.getChildCount());
                    boolean isAddedToFav = buses.get(position).arrMyBuses.get(i).isAddedToMyBuses;
                    // The checked state is set before this view's listener is attached, so
                    // restoring it does not trigger an insert or delete.
                    chkAddMyBus.setChecked(isAddedToFav);
                    if (isAddedToFav) {
                        chkAddMyBus.setContentDescription(activity.getString(R.string.remove_from_my_buses_talkback,
                                _bus_number.getText().toString()));
                    } else {
                        chkAddMyBus.setContentDescription(activity.getString(R.string.add_to_mybuses_talkback,
                                _bus_number.getText().toString()));
                    }
                    // Captured as a final copy so the lambda can index the same cached entry
                    // later.
                    final int _i = i;
                    chkAddMyBus.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        // The cached flag is updated first so the next rebind shows the new state
                        // without asking the store again.
                        buses.get(position).arrMyBuses.get(_i).isAddedToMyBuses = isChecked;
                        AddMyBuses location = buses.get(position);
                        String eventName = location.arrMyBuses.get(_i).event_name;
                        if (isChecked) {
                            // Arguments are positional in LocationTable's order; the subtitle,
                            // location id and joined route text are each passed more than once.
                            myBusesStore.insertRow(location.mLocation_id, location.mLocation_name,
                                    location.mSubtitle, LocationInfo.mTextToString(location.mText),
                                    location.mLatitude, location.mLongitude, location.mSPI,
                                    location.mHeading, eventName, location.mSubtitle, location.mNapTanId,
                                    LocationInfo.mTextToString(location.mText), "", location.mSubtitle,
                                    location.mLocation_id, buses.get(position).src, buses.get(position).a, buses.get(position).stopType);
                        } else {
                            // Removal is keyed by event name, location id and mNapTanId together.
                            myBusesStore.deleteByLocation(eventName, location.mLocation_id, location.mNapTanId);
                        }
                    });
                }
            }
        }
        return convertView;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
       int size = buses.size();
    }

    /**
     * Holds the row's views between binds via the row's tag; busesContainer receives one inflated
     * child per cached route.
     */
    class AddMyBusesViewHolder {
        public TextView locationText;
        public TextView subtitleText;
        public TextView spiText;
        LinearLayout busesContainer;
    }
}
