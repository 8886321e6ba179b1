/*
 * A ListView adapter for TransportBy items in CHECKBOX, RADIO or SPINNER mode, fixed at
 * construction. Selection lives in each item's isSelected field. Control changes and row clicks
 * update that field and call notifyDataSetChanged, and getView then redraws the controls from the
 * field. In RADIO mode, selecting one item clears every other item. SPINNER mode sets neither
 * control's visibility and attaches no row click, and getSelectedItems collects whatever is marked
 * selected.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.TransportBy;

import java.util.ArrayList;

public class TransportByAdapter extends BaseAdapter {
    /**
     * Chooses which selection control a row shows and whether tapping the row toggles it.
     */
    public enum SelectionMode {
        CHECKBOX(0),
        RADIO(1),
        SPINNER(2);

        private int code;

        SelectionMode(int i) {
            this.code = i;
        }
    }

    private Context context;
    private ArrayList<TransportBy> transports;
    private SelectionMode selectionMode;

    /**
     * The list is shared with the caller, and selection changes are written into its items.
     */
    public TransportByAdapter(Context context, ArrayList<TransportBy> items, SelectionMode selectionMode) {
        this.context = context;
        this.transports = items;
        this.selectionMode = selectionMode;
    }

    /**
     * A checkbox change only updates its own item, so several items can be selected at once.
     */
    private void onCheckboxChanged(int position, CompoundButton compoundButton, boolean isChecked) {
        getItem(position).isSelected = isChecked;
        notifyDataSetChanged();
    }

    /**
     * Checking a radio clears every other item. Unchecking only clears this item, which can leave
     * nothing selected.
     */
    private void onRadioChanged(int position, CompoundButton compoundButton, boolean isChecked) {
        getItem(position).isSelected = isChecked;
        deselectOthers(position, isChecked);
        notifyDataSetChanged();
    }

    /**
     * Tapping a row toggles its item. In RADIO mode the others are cleared first, using the value
     * it is about to take. For example, tapping unselected row 2 clears rows 0 and 1 and then
     * selects row 2, while tapping a selected row only unselects it.
     */
    private void onRowClick(int position, View view) {
        if (selectionMode == SelectionMode.CHECKBOX)
            getItem(position).isSelected = !getItem(position).isSelected;
        else if (selectionMode == SelectionMode.RADIO) {
            deselectOthers(position, !getItem(position).isSelected);
            getItem(position).isSelected = !getItem(position).isSelected;
        }
        notifyDataSetChanged();
    }

    private void deselectOthers(int position, boolean checked) {
        // Clearing the others only happens when an item becomes selected.
        if (!checked) {
            return;
        }

        for (int i = 0; i < getCount(); i++) {
            if (i != position) {
                getItem(i).isSelected = false;
            }
        }
    }

    /**
     * Returns the selected items in list order, or an empty list if none is selected.
     */
    public ArrayList<TransportBy> getSelectedItems() {
        ArrayList<TransportBy> items = new ArrayList<>();

        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isSelected) {
                items.add(getItem(i));
            }
        }

        return items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TransportViewHolder transportViewHolder;
        // A new row is inflated only when there is nothing to recycle; otherwise the cached holder
        // is taken from the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_transport_by, parent, false);
            transportViewHolder = new TransportViewHolder();
            transportViewHolder.icon = convertView.findViewById(R.id.imgTransport);
            transportViewHolder.label = convertView.findViewById(R.id.txtTransport);
            transportViewHolder.checkBox = convertView.findViewById(R.id.chkStatusCheckBox);
            transportViewHolder.radioButton = convertView.findViewById(R.id.chkStatusRadio);
            convertView.setTag(transportViewHolder);
        } else {
            transportViewHolder = (TransportViewHolder) convertView.getTag();
        }

        TransportBy transportBy = getItem(position);
        // An icon id of 0 means no icon, and the image view is removed from the layout.
        if (transportBy.transportModeIcon != 0) {
            transportViewHolder.icon.setVisibility(View.VISIBLE);
            transportViewHolder.icon.setImageResource(transportBy.transportModeIcon);
        } else {
            transportViewHolder.icon.setVisibility(View.GONE);
        }
        transportViewHolder.label.setText(transportBy.transportMode);

        if (selectionMode == SelectionMode.CHECKBOX) {
            transportViewHolder.radioButton.setVisibility(View.GONE);
            transportViewHolder.checkBox.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked, so checking a recycled row in code
            // does not fire the previous row's listener and change another item's state.
            transportViewHolder.checkBox.setOnCheckedChangeListener(null);
            transportViewHolder.checkBox.setChecked(transportBy.isSelected);
            transportViewHolder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> TransportByAdapter.this.onCheckboxChanged(position, compoundButton, b));
        } else if (selectionMode == SelectionMode.RADIO) {
            transportViewHolder.checkBox.setVisibility(View.GONE);
            transportViewHolder.radioButton.setVisibility(View.VISIBLE);
            transportViewHolder.radioButton.setOnCheckedChangeListener(null);
            transportViewHolder.radioButton.setChecked(transportBy.isSelected);
            transportViewHolder.radioButton.setOnCheckedChangeListener((compoundButton, b) -> TransportByAdapter.this.onRadioChanged(position, compoundButton, b));
        }

        if (selectionMode == SelectionMode.CHECKBOX || selectionMode == SelectionMode.RADIO) {
            // The row click is attached only in the two modes that have a control. Because the
            // mode never changes, SPINNER rows never get one.
            convertView.setOnClickListener(view -> TransportByAdapter.this.onRowClick(position, view));
        }

        return convertView;
    }

    private Context getContext() {
        return context;
    }

    @Override
    public TransportBy getItem(int i) {
        return transports.get(i);
    }

    @Override
    public int getCount() {
        return transports.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Cached views for a row, set once when it is inflated and reused through the view tag.
     */
    class TransportViewHolder {
        private ImageView icon;
        private TextView label;
        private AppCompatCheckBox checkBox;
        private AppCompatRadioButton radioButton;
    }
}
