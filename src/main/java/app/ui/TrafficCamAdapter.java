/*
 * Shows traffic cameras as list rows with location, current view and a thumbnail fetched with
 * Glide. One of two row layouts is chosen once, at construction, from AppSettings.isNewAppLayout.
 * Every row tap goes to a single ItemClickListener2, which receives only the tapped view, not a
 * position or camera.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.TrafficCam;

import java.util.ArrayList;

import app.listeners.ItemClickListener2;

import app.dortenex.AppSettings;
import app.dortenex.ItemViewType;

public class TrafficCamAdapter extends RecyclerView.Adapter<TrafficCamAdapter.TrafficCamViewHolder> {

    private ItemClickListener2 listener;
    private final ArrayList<TrafficCam> cams;
    private final Context context;
    /**
     * Read once in the constructor; a changed setting takes effect only with a new adapter.
     */
    private final boolean useV2Layout;

    public TrafficCamAdapter(Context context, ArrayList<TrafficCam> cams) {
        this.context = context;
        this.useV2Layout = AppSettings.isNewAppLayout(context);
        this.cams = cams;
    }

    @NonNull
    @Override
    public TrafficCamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        int layout;

        if (useV2Layout) {
            layout = R.layout.list_item_traffic_cam_v2;
        } else {
            layout = R.layout.list_item_traffic_cam;
        }

        // viewType comes from RecyclerView's getItemViewType, which this class does not override,
        // and decides which views the holder looks up.
        return new TrafficCamViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull TrafficCamViewHolder holder, int position) {

        TrafficCam cam = cams.get(position);

        holder.nameView.setText(cam.location);
        holder.viewView.setText(cam.currentView);

        Glide.with(context)
                .load(cam.url.concat(cam.image))
                .into(holder.thumbView);

        // The spoken description fills the formatted string resource with location and current
        // view.
        String talkback = context.getString(R.string.traffic_cam_list_item_talckback, cam.location, cam.currentView);

        holder.itemView.setContentDescription(talkback);
    }

    public void setListener(ItemClickListener2 listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cams.size();
    }


    class TrafficCamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView thumbView;
        TextView nameView;
        TextView viewView;
        NativeAdView adView;

        TrafficCamViewHolder(View itemView, int viewType) {
            super(itemView);

            itemView.setOnClickListener(this);

            // Only list rows find the thumbnail and text views. Any other view type finds just
            // adView, leaving those three fields null.
            if (viewType == ItemViewType.LIST_ITEM.getValue()) {
                thumbView = itemView.findViewById(R.id.imgThumb);
                nameView = itemView.findViewById(R.id.txtCamName);
                viewView = itemView.findViewById(R.id.txtCamView);
            } else {
                adView = itemView.findViewById(R.id.adView);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored.
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }
}
