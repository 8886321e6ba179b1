/*
 * Renders line status updates grouped by mode in a RecyclerView. A row shows its mode header only
 * when its mode differs from the previous row's, so updates sharing a mode must be adjacent to get
 * one header per group. A bus group at position 0 gets an add action that opens
 * AddMyBusesActivity, and if that first bus update has no name the row becomes a hint placeholder
 * instead of details. For detail rows, the severity text sets the service colour and like-icon
 * visibility, and TransitUtils supplies the icon and whether the arrow shows.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.AddMyBusesActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.StatusUpdate;

import java.util.ArrayList;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class StatusUpdateAdapter extends RecyclerView.Adapter<StatusUpdateAdapter.StatusUpdateViewHolder> {

    private final ArrayList<StatusUpdate> updates;
    private final Activity activity;
    private final boolean newLayout;

    public StatusUpdateAdapter(Activity activity, ArrayList<StatusUpdate> items) {
        this.activity = activity;
        this.updates = items;
        newLayout = AppSettings.isNewAppLayout(activity);
    }

    /**
     * Three known mode ids, matched ignoring case, map to fixed names. Any other mode has hyphens
     * turned into spaces and each word's first letter capitalised, so "night-bus" becomes "Night
     * Bus". Empty pieces from repeated spaces are skipped, the trailing space is trimmed, and an
     * empty mode yields "". The mode must be non-null.
     */
    private String formatModeName(String mode) {
        if (mode.equalsIgnoreCase("national-rail")) {
            return "National Rail";
        } else if (mode.equalsIgnoreCase("tflrail") || mode.equalsIgnoreCase("elizabeth-line")) {
            return "Elizabeth Line";
        } else if (mode.equalsIgnoreCase("dlr")) {
            return "DLR";
        } else {
            String text = mode.replaceAll("-", " ");
            StringBuilder sb = new StringBuilder();
            String[] arrStr = text.split(" ");
            if (arrStr.length > 0) {
                for (String str : arrStr) {
                    char[] stringsCharArray = str.trim().toCharArray();
                    if (stringsCharArray.length > 0) {
                        stringsCharArray[0] = Character.toUpperCase(stringsCharArray[0]);
                        sb.append(new String(stringsCharArray)).append(" ");
                    }
                }
            }
            return sb.toString().trim();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull StatusUpdateAdapter.StatusUpdateViewHolder holder, int position) {
        final StatusUpdate update = getStatusUpdate(position);
        // findViewById gives null where a layout lacks a view, so each optional view is checked.
        // Both listeners are set again on every bind.
        if (holder.addIcon != null) {
            holder.addIcon.setOnClickListener((v) -> openAddBuses(v));
        }
        if (holder.addText != null) {
            holder.addText.setOnClickListener((v) -> openAddBusesFromHint(v));
        }
        // The previous row's mode is compared exactly, case included. For example, modes [tube,
        // tube, bus] show headers at rows 0 and 2 only.
        if (position > 0) {
            StatusUpdate status = getStatusUpdate(position - 1);
            holder.titleLayout.setVisibility(!status.modeName.equals(update.modeName) ? View.VISIBLE : View.GONE);
        } else {
            holder.titleLayout.setVisibility(View.VISIBLE);
        }
        // A leading bus section offers the add action in its header
        if (position == 0 && holder.titleLayout.getVisibility() == View.VISIBLE && update.modeName.equalsIgnoreCase("bus")) {
            // The add icon is preferred, and the add text is used only when the layout has no
            // icon.
            if (holder.addIcon != null) {
                holder.addIcon.setVisibility(View.VISIBLE);
            } else {
                if (holder.addText != null) {
                    holder.addText.setVisibility(View.VISIBLE);
                }
            }
            // With no name, the row becomes the hint placeholder. Hiding detailsLayout skips the
            // details block below, so the title stays as the bus string.
            if (TextUtils.isEmpty(update.name)) {
                holder.detailsLayout.setVisibility(View.GONE);
                holder.productIcon.setVisibility(View.GONE);
                if (holder.likeIcon != null) holder.likeIcon.setVisibility(View.GONE);
                holder.serviceText.setVisibility(View.GONE);
                holder.reasonText.setVisibility(View.GONE);
                holder.hintText.setVisibility(View.VISIBLE);
                holder.titleText.setText(R.string.bus);
            } else {
                holder.detailsLayout.setVisibility(View.VISIBLE);
                holder.productIcon.setVisibility(View.VISIBLE);
                if (holder.likeIcon != null) holder.likeIcon.setVisibility(View.VISIBLE);
                holder.serviceText.setVisibility(View.VISIBLE);
                holder.reasonText.setVisibility(View.VISIBLE);
                holder.hintText.setVisibility(View.GONE);
                // Cleared here, but the details block below sets the title again because details
                // are visible.
                holder.titleText.setText("");
            }
        } else {
            // Any other row hides the add action, whichever of the two views the layout has.
            if (holder.addIcon != null) {
                holder.addIcon.setVisibility(View.GONE);
            } else {
                if (holder.addText != null) {
                    holder.addText.setVisibility(View.GONE);
                }
            }
            // A holder reused from the placeholder row gets its details back.
            holder.detailsLayout.setVisibility(View.VISIBLE);
            holder.productIcon.setVisibility(View.VISIBLE);
            holder.hintText.setVisibility(View.GONE);
        }
        // Runs for every row except the bus placeholder, whose details stay hidden.
        if (holder.detailsLayout.getVisibility() == View.VISIBLE) {
            holder.titleText.setText(formatModeName(update.modeName));
            holder.nameText.setText(update.name);
            holder.serviceText.setText(update.statusSeverityDescription);
            // An empty severity hides the service text and the like icon but still sets the
            // reason.
            if (TextUtils.isEmpty(update.statusSeverityDescription)) {
                holder.serviceText.setText("");
                holder.serviceText.setVisibility(View.GONE);
                holder.reasonText.setText(update.reason);
                if (holder.likeIcon != null) holder.likeIcon.setVisibility(View.GONE);
            } else if (update.statusSeverityDescription.equals("Good Service")) {
                holder.serviceText.setVisibility(View.VISIBLE);
                holder.serviceText.setTextColor(TransitUtils.getColorCompat(activity, R.color.green));
                holder.reasonText.setText(update.reason);
                if (holder.likeIcon != null) holder.likeIcon.setVisibility(newLayout ? View.VISIBLE : View.GONE);
            } else {
                holder.serviceText.setVisibility(View.VISIBLE);
                holder.serviceText.setTextColor(TransitUtils.getColorCompat(activity, R.color.light_red));
                holder.reasonText.setText(update.reason);
                if (holder.likeIcon != null) holder.likeIcon.setVisibility(View.GONE);
            }
            // The reason is hidden only when null; an empty string still leaves it visible.
            holder.reasonText.setVisibility(update.reason != null ? View.VISIBLE : View.GONE);
            holder.productIcon.setImageResource(TransitUtils.getDrawableId
                    (activity, TransitUtils.getStatusIconName
                            (update, newLayout, AppSettings.isNmEnabled(activity))));
            holder.productIcon.setContentDescription(update.name);
            // The arrow shows only for updates that TransitUtils.isRelevantUpdate accepts.
            holder.arrowIcon.setVisibility(TransitUtils.isRelevantUpdate(update) ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    @Override
    public StatusUpdateAdapter.StatusUpdateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;
        // A new inflater is taken from the activity on each call, and the layout variant is fixed
        // at construction.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (newLayout) {
            view = inflater.inflate(R.layout.list_item_status_update_v2, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_status_update, parent, false);
        }
        return new StatusUpdateViewHolder(view);
    }

    /**
     * The activity is used as the context, so startActivity here needs no new-task flag.
     */
    private Context getContext() {
        return activity;
    }

    private void openAddBuses(View view) {
        getContext().startActivity(new Intent(getContext(), AddMyBusesActivity.class));
    }

    private void openAddBusesFromHint(View view) {
        getContext().startActivity(new Intent(getContext(), AddMyBusesActivity.class));
    }

    public StatusUpdate getStatusUpdate(int position) {
        return updates.get(position);
    }

    @Override
    public int getItemCount() {
        return updates.size();
    }

    /**
     * Some views exist only in one layout variant, so addIcon, addText and likeIcon can be null
     * after lookup.
     */
    class StatusUpdateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout titleLayout, detailsLayout;
        ImageView addIcon, productIcon, likeIcon, arrowIcon;
        TextView titleText, nameText, serviceText, hintText, reasonText, addText;

        public StatusUpdateViewHolder(View itemView) {
            super(itemView);
            titleLayout = itemView.findViewById(R.id.llTitle);
            detailsLayout = itemView.findViewById(R.id.llDetails);
            addIcon = itemView.findViewById(R.id.imgAdd);
            addText = itemView.findViewById(R.id.tvAdd);
            productIcon = itemView.findViewById(R.id.imgProductType);
            likeIcon = itemView.findViewById(R.id.ivLike);
            arrowIcon = itemView.findViewById(R.id.spArrow);
            titleText = itemView.findViewById(R.id.txtTitle);
            nameText = itemView.findViewById(R.id.txtName);
            serviceText = itemView.findViewById(R.id.txtService);
            hintText = itemView.findViewById(R.id.txtHintToAddMyBuses);
            reasonText = itemView.findViewById(R.id.txtReason);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
