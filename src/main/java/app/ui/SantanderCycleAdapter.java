/*
 * Shows a RecyclerView of cycle docking stations mixed with ad rows; each SantanderCycle's isAd
 * flag chooses the row type. Station rows show bike and empty-dock counts, read from the station's
 * key/value properties, as text and as bar and wheel progress. When the properties list is null or
 * empty, a timer view is shown instead. Row buttons toggle a favourite in FavoriteCycleTable, ask
 * the RouteListener for a route, or open a popup offering a street view of the station. Clicks on
 * a whole row, of either type, go through the holder to an optional ItemClickListener2.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.maps.model.LatLng;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StreetViewActivity;
import com.pelrera.dortenex.models.SantanderCycle;
import com.pelrera.dortenex.models.SantanderProperties;
import com.pelrera.dortenex.views.CircularProgressbar;
import com.pelrera.dortenex.views.ProgressWheel;

import app.db.FavoriteCycleTable;

import java.util.ArrayList;
import java.util.Locale;

import app.listeners.ItemClickListener2;
import listeners.RouteListener;

import app.dortenex.AppSettings;
import app.dortenex.ItemViewType;
import app.dortenex.TransitUtils;

public class SantanderCycleAdapter extends RecyclerView.Adapter<SantanderCycleAdapter.SantanderViewHolder> {

    /**
     * Held by reference: getItemViewType reads isAd from it per position, and onFavouriteClick
     * writes back into it.
     */
    private final ArrayList<SantanderCycle> cycles;
    private final Context context;
    private ItemClickListener2 clickListener;
    private final RouteListener routeListener;
    private final FavoriteCycleTable favourites;

    /**
     * The latest options popup, kept so that choosing street view can close it.
     */
    private PopupWindow popup;
    /**
     * Read once from AppSettings in the constructor, so changing the setting later does not affect
     * an existing adapter.
     */
    private final boolean useV2Layout;

    public SantanderCycleAdapter(Context context, ArrayList<SantanderCycle> cycles, FavoriteCycleTable favoriteCycleTable, RouteListener routeListener) {
        this.context = context;
        this.cycles = cycles;
        this.favourites = favoriteCycleTable;
        this.routeListener = routeListener;
        useV2Layout = AppSettings.isNewAppLayout(context);
    }


    @Override
    public void onBindViewHolder(@NonNull SantanderViewHolder holder, int position) {
        final SantanderCycle legOfAJourney = cycles.get(position);
        // Ad rows are bound with nothing here; only station rows get data.
        if (getItemViewType(position) == ItemViewType.LIST_ITEM.getValue()) {
            holder.stopNameText.setText(legOfAJourney.commonName);

            ArrayList<SantanderProperties> arrSantanderPropertis = legOfAJourney.arrSantanderPropertis;

            if (arrSantanderPropertis != null && arrSantanderPropertis.size() > 0) {
                holder.detailsLayout.setVisibility(View.VISIBLE);
                holder.timerView.setVisibility(View.GONE);
                int vacantDocks = 0, vacantBikes = 0;
                // Only NbEmptyDocks and NbBikes are used, matched case-insensitively, and other
                // keys are ignored. A missing key leaves its count at 0, a repeated key keeps the
                // last value, and a non-numeric value throws NumberFormatException.
                for (SantanderProperties santanderProperties : arrSantanderPropertis) {
                    if (santanderProperties.key.equalsIgnoreCase("NbEmptyDocks")) {
                        vacantDocks = Integer.parseInt(santanderProperties.value);
                    } else if (santanderProperties.key.equalsIgnoreCase("NbBikes")) {
                        vacantBikes = Integer.parseInt(santanderProperties.value);
                    }
                }
                // Example: 7 bikes and 5 empty docks give a total of 12, texts "7 Bikes" and "5
                // Spaces", and bar and wheel at 7 of 12. If neither key is present, both max and
                // progress are 0.
                int totalDocks = vacantDocks + vacantBikes;
                holder.totalText.setText(String.format(Locale.UK, "%d Bikes", vacantBikes));
                holder.vacantText.setText(String.format(Locale.UK, "%d Spaces", vacantDocks));
                // The progress drawable is set on every bind so it follows the current night-mode
                // setting.
                holder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, AppSettings.isNmEnabled(context) ? R.drawable.santander_progress_night_mode : R.drawable.santander_progress));
                holder.progressBar.setMax(totalDocks);
                holder.statusWheel.setMax(totalDocks);
                holder.progressBar.setProgress(vacantBikes);
                holder.statusWheel.setProgress(vacantBikes);
            } else {
                holder.detailsLayout.setVisibility(View.GONE);
                holder.timerView.setVisibility(View.VISIBLE);
                // Resets the wheel to 0 of 100 so a recycled holder does not keep the previous
                // station's fill.
                holder.statusWheel.setMax(100);
                holder.statusWheel.setProgress(0);
            }

            // Re-read from the table on every bind, overwriting whatever isFav the object held
            // before.
            legOfAJourney.isFav = favourites.exists(legOfAJourney);
            holder.favImage.setImageResource(legOfAJourney.isFav ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);
            // All three listeners capture this row's station and are replaced on each bind, so a
            // recycled holder never acts on an old station.
            holder.favImage.setOnClickListener(view -> onFavouriteClick(legOfAJourney, holder, view));
            holder.routeImage.setOnClickListener(view -> onGetRouteClick(legOfAJourney, view));
            holder.optionsImage.setOnClickListener(view -> showOptionsPopup(legOfAJourney, view));
        }
    }

    private void onFavouriteClick(SantanderCycle cycle, SantanderViewHolder holder, View view) {
        // The assignment flips isFav and tests the new value: a station going from not-favourite
        // to favourite is saved, one going the other way is deleted.
        if (cycle.isFav = !cycle.isFav) {
            favourites.save(cycle);
        } else {
            favourites.delete(cycle);
        }
        // The position is looked up at click time; if it is NO_POSITION the table has already
        // changed but the row is not refreshed.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Writes the same object back and rebinds the row, and the bind re-reads the table, so the
        // star icon follows the new state.
        cycles.set(position, cycle);
        notifyItemChanged(position);
    }

    private void onStreetViewClick(SantanderCycle santanderCycle, View view) {
        // Closes the popup before the street view dialog opens over it.
        dismissPopup();
        StreetViewActivity.showConfirmDialog(context, null, null, null, new LatLng(santanderCycle.lat, santanderCycle.lon), SantanderCycleAdapter.class.getSimpleName());
    }

    private void showOptionsPopup(SantanderCycle santanderCycle, View view) {
        this.popup = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View pView = layoutInflater.inflate(R.layout.layout_streetview_option, null);
        TextView tv = pView.findViewById(R.id.txtShowStreetView);
        tv.setOnClickListener(v -> onStreetViewClick(santanderCycle, v));
        // Width is 250 dp converted to pixels; -2 is the WRAP_CONTENT height.
        this.popup = new PopupWindow(pView, (int) TransitUtils.dpToPxFloat(context, 250), -2);
        // A transparent background together with outside-touchable lets a tap outside the popup
        // dismiss it.
        this.popup.setBackgroundDrawable(new ColorDrawable(0));
        this.popup.setOutsideTouchable(true);
        this.popup.showAsDropDown(view);
    }

    private void dismissPopup() {
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    @NonNull
    @Override
    public SantanderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The viewType comes from getItemViewType; station rows pick their layout by useV2Layout,
        // and ad rows always use layout_adview.
        if (viewType == ItemViewType.LIST_ITEM.getValue()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(useV2Layout ? R.layout.list_item_santander_v2 : R.layout.list_item_santander, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_adview, parent, false);
        }
        return new SantanderViewHolder(view, viewType);
    }

    private void onGetRouteClick(SantanderCycle cycle, View view) {
        routeListener.onRouteRequested(cycle);
    }

    @Override
    public int getItemCount() {
        return cycles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This value is passed to onCreateViewHolder and on to the holder constructor, which
        // decides which child views get looked up.
        return (cycles.get(position).isAd ? ItemViewType.AD_VIEW : ItemViewType.LIST_ITEM).getValue();
    }

    /**
     * The holder reads clickListener at click time, so setting it after rows exist still takes
     * effect; until it is set, row clicks do nothing.
     */
    public void setClickListener(ItemClickListener2 itemClickListener) {
        this.clickListener = itemClickListener;
    }

    class SantanderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ProgressBar progressBar;
        LinearLayout detailsLayout;
        TextView stopNameText;
        TextView totalText;
        TextView vacantText;
        ImageView favImage;
        ImageView routeImage;
        ImageView optionsImage;
        ProgressWheel statusWheel;
        CircularProgressbar timerView;
        /**
         * Only ad holders set adView, and only station holders set the other fields, so the fields
         * for the other row type stay null.
         */
        NativeAdView adView;

        SantanderViewHolder(View itemView, int viewType) {
            super(itemView);
            // Set for both row types, so ad rows forward their clicks too.
            itemView.setOnClickListener(view -> SantanderCycleAdapter.SantanderViewHolder.this.onClick(view));
            if (viewType == ItemViewType.LIST_ITEM.getValue()) {
                detailsLayout = itemView.findViewById(R.id.llDetails);
                stopNameText = itemView.findViewById(R.id.txtStopName);
                // Fonts are applied once when the holder is created, not on each bind.
                TransitUtils.setBoldFont(context, stopNameText);
                totalText = itemView.findViewById(R.id.txtTotal);
                TransitUtils.setRegularFont(context, totalText);
                vacantText = itemView.findViewById(R.id.txtVacant);
                TransitUtils.setRegularFont(context, vacantText);
                progressBar = itemView.findViewById(R.id.pbSantander);
                timerView = itemView.findViewById(R.id.cpTimer);
                favImage = itemView.findViewById(R.id.imgFav);
                routeImage = itemView.findViewById(R.id.imgGetRoute);
                optionsImage = itemView.findViewById(R.id.imgOptions);
                statusWheel = itemView.findViewById(R.id.pwStatus);
            } else {
                adView = itemView.findViewById(R.id.adView);
            }
        }

        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        }
    }
}
