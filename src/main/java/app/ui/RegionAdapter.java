/*
 * Lists region names in a RecyclerView and highlights the region whose name matches the
 * preselected one, ignoring case. The text colour depends on both that match and whether night
 * mode is on, giving four possible colours. Row clicks go to one ItemClickListener2 with the
 * clicked view.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.Region;

import java.util.ArrayList;

import app.listeners.ItemClickListener2;

import app.dortenex.AppSettings;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    private final ItemClickListener2 clickListener;
    private final ArrayList<Region> regions;
    /**
     * Must be non-null, since every bind reads its name. It is fixed at construction, so a new
     * selection needs a new adapter.
     */
    private final Region selectedRegion;
    private final boolean newLayout;

    public RegionAdapter(Context context, ArrayList<Region> regions, Region selRegion, ItemClickListener2 clickListener) {
        this.context = context;
        newLayout = AppSettings.isNewAppLayout(context);
        this.regions = regions;
        this.clickListener = clickListener;
        this.selectedRegion = selRegion;
        // getContext returns the field assigned above, so the context must be set before this
        // line.
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull RegionAdapter.RegionViewHolder holder, int position) {
        Region region = getRegion(position);
        holder.nameText.setText(region.r);
        int colorId;
        // Matching is by name only, ignoring case. A selected row is reg_color in night mode and
        // colorPrimaryRed otherwise; any other row is white in night mode and black otherwise.
        if (region.r.equalsIgnoreCase(selectedRegion.r)) {
            if (AppSettings.isNmEnabled(getContext())) {
                colorId = R.color.reg_color;
            } else {
                colorId = R.color.colorPrimaryRed;
            }
        } else {
            if (AppSettings.isNmEnabled(getContext())) {
                colorId = R.color.white;
            } else {
                colorId = R.color.black;
            }
        }
        holder.nameText.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    @NonNull
    @Override
    public RegionAdapter.RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (newLayout) {
            view = inflater.inflate(R.layout.list_item_regions_v2, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_item_regions, parent, false);
        }
        return new RegionViewHolder(view);
    }

    public Context getContext() {
        return context;
    }

    public Region getRegion(int position) {
        return regions.get(position);
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    //--------------------------------------ViewHolder-------------------------------------------//
    class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        RegionViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.txtRegionName);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v);
        }
    }
}
