/*
 * Lists SubCat options as toggleable entries and collects the selected ones into a comma-separated
 * string. Tapping an option flips its isSelected flag on the model and calls notifyDataSetChanged,
 * so each getView draws the check mark and background from that flag. getSelectedText walks the
 * list in order, so its result follows list order, not tap order.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.SubCat;

import java.util.ArrayList;

public class SubCatAdapter extends BaseAdapter {
   private Context context;
    private ArrayList<SubCat> subCats;

    /**
     * The list is kept by reference, and selection state is written into its SubCat objects.
     */
    public SubCatAdapter(Context context, ArrayList<SubCat> subCats) {
        this.context = context;
        this.subCats = subCats;
    }

    @Override
    public int getCount() {
        return subCats.size();
    }

    @Override
    public SubCat getItem(int position) {
        return subCats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and ignores convertView, so no state from an earlier
        // row carries over.
        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_report_option_subcat, parent, false);

        // The holder only groups the found views here; it is not stored in a tag or reused.
        SubCatViewHolder viewHolder = new SubCatViewHolder(convertView);
        viewHolder.optionText.setText(((SubCat) getItem(position)).txt);

        if (((SubCat) getItem(position)).isSelected) {
            viewHolder.checkedStatus.setVisibility(View.VISIBLE);
            viewHolder.optionText.setBackgroundResource(R.drawable.bg_sub_cat_option_sel);
        } else {
            viewHolder.checkedStatus.setVisibility(View.GONE);
            viewHolder.optionText.setBackgroundResource(R.drawable.bg_sub_cat_option);
        }


        // A new listener per bind captures this row's position.
        viewHolder.optionText.setOnClickListener((v) -> toggleSelection(position, v));

        return convertView;
    }

    /**
     * The model itself is changed, so selection lives in the caller's SubCat list and survives
     * redraws.
     */
    private void toggleSelection(int position, View v) {
        getItem(position).isSelected = !getItem(position).isSelected;
        notifyDataSetChanged();
    }

    public String getSelectedText() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < subCats.size(); i++) {
            SubCat cat = subCats.get(i);
            if (cat.isSelected) {
                // The first selected item is appended without a separator. Example: with A and C
                // selected the result is "A, C", and with none it is "". If the first selected txt
                // is empty, the builder stays empty and the next item also gets no comma.
                if (TextUtils.isEmpty(builder.toString()))
                    builder.append(cat.txt);
                else builder.append(", ").append(cat.txt);
            }
        }
        return builder.toString();
    }

    protected class SubCatViewHolder extends RecyclerView.ViewHolder {
         protected TextView optionText;
         protected ImageView checkedStatus;


        SubCatViewHolder(View view) {
            super(view);
            optionText = view.findViewById(R.id.txtSubCatOption);
            checkedStatus = view.findViewById(R.id.imgCheckedStatus);
        }
    }
}
