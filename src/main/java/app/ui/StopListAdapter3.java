/*
 * Binds a list of stops to rows drawn as a vertical line diagram in one line's colour. That colour
 * comes from line data looked up once in the constructor from lineId and a setting read at that
 * moment. Each bind hides the connector above the first stop and below the last, so the drawn line
 * starts and ends at the end stops. Row clicks go to the single listener given through
 * setClickListener.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.TubeData;

import java.util.ArrayList;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;
import app.listeners.ItemClickListener2;

public class StopListAdapter3 extends RecyclerView.Adapter<StopListAdapter3.StopHolder> {
    private Context context;
    private SharedPreferences prefs;
    private TubeData tubeData;
    private ItemClickListener2 clickListener;
    private ArrayList<BusStop> stops;

    public StopListAdapter3(SharedPreferences sharedPreferences, Context context, ArrayList<BusStop> busStops, String lineId) {
        this.prefs = sharedPreferences;
        this.context = context;
        this.stops = busStops;
        // Looked up only here, so a later change to the setting does not recolour rows until a new
        // adapter is built.
        this.tubeData = TransitUtils.getTubeLineData(lineId,AppSettings.isNmEnabled(context));

    }

    /**
     * Holds the two connector views, the stop bubble and the name, found once per inflated row and
     * reused on every bind.
     */
    class StopHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View  topView,bottomView;
        ImageView bubble;
        TextView stopName;

        public StopHolder(View itemView) {
            super(itemView);
            this.topView = itemView.findViewById(R.id.vTop);
            this.bottomView = itemView.findViewById(R.id.vBottom);
            this.bubble = itemView.findViewById(R.id.imgBubble);
            this.stopName = itemView.findViewById(R.id.txtStop);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(@NonNull View v) {
            // Clicks that arrive before a listener is set, or after it is set to null, are
            // ignored; the listener receives the clicked row view, not its position.
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull StopHolder holder, int position) {
        final BusStop stop = getStop(position);
        holder.stopName.setText(stop.StopPointName);


        // Visibility is set on every bind, not only for the end rows, because a recycled holder
        // keeps what its last bind left. INVISIBLE keeps the space, so bubbles stay aligned. With
        // 3 stops, row 0 hides its top connector, row 2 hides its bottom one, and row 1 shows
        // both.
        holder.topView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.topView.setBackgroundColor(ContextCompat.getColor(getContext(), tubeData.colorResourceId));
        holder.bottomView.setVisibility(position == (getItemCount() - 1) ? View.INVISIBLE : View.VISIBLE);
        holder.bottomView.setBackgroundColor(ContextCompat.getColor(getContext(), tubeData.colorResourceId));
        // SRC_IN paints the line colour only where the bubble image has pixels, so its shape is
        // kept.
        holder.bubble.setColorFilter(ContextCompat.getColor(getContext(), tubeData.colorResourceId), PorterDuff.Mode.SRC_IN);

    }

    @NonNull
    @Override
    public StopHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StopHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_line_stop, parent, false));
    }

    public Context getContext() {
        return context;
    }

    public BusStop getStop(int index) {
        return stops.get(index);
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    public void setClickListener(ItemClickListener2 clickListener) {
        this.clickListener = clickListener;
    }
}
