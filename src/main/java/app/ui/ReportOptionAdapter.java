/*
 * Lays out report options as grid cells, each showing a label and an icon. A tapped cell's
 * position and option are passed to a listener that is set after construction. Each view holder
 * registers itself as the click handler of its cell's root view.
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

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.ReportOption;

import java.util.ArrayList;

public class ReportOptionAdapter extends RecyclerView.Adapter<ReportOptionAdapter.ReportOptionViewHolder> {

    public interface OptionClickListener {
        void onOptionClick(int pos, ReportOption option);
    }

    private Context context;
    private ArrayList<ReportOption> options;
    /**
     * Null until setOnOptionClickListener is called; taps made before then are dropped.
     */
    private OptionClickListener listener;

    public ReportOptionAdapter(Context context, ArrayList<ReportOption> options) {
        this.context = context;
        this.options = options;
    }

    @NonNull
    @Override
    public ReportOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the adapter's stored context rather than the parent's.
        return new ReportOptionViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.grid_item_report_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReportOptionViewHolder holder, int position) {
        holder.titleView.setText(getOption(position).label);
        // getOptionImgResource must return a drawable resource id, because it is passed to
        // setImageResource.
        holder.iconView.setImageResource(getOption(position).getOptionImgResource());
    }

    private ReportOption getOption(int position) {
        return options.get(position);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public void setOnOptionClickListener(OptionClickListener listener) {
        this.listener = listener;
    }

    protected class ReportOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ImageView iconView;

        protected ReportOptionViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txtOption);
            iconView = v.findViewById(R.id.imgOption);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not bind time. It is NO_POSITION while the item
            // is gone or pending layout, and such clicks are ignored.
            int pos = getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onOptionClick(pos, getOption(pos));
            }
        }
    }
}
