/*
 * Shows each name from the ad purposes array as a checkable row and keeps the checkmarks in step
 * with the purposes of a shared VendorDetails. A row's position gives a string id. Binding reads
 * the check state from the details. A tap edits the details in place, so the caller that passed
 * them in sees each change and can store it with saveVendorDetails.
 */
package com.pelrera.dortenex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.VendorDetails;
import com.pelrera.dortenex.utils.VendorPreferences;

/**
 * The ad purposes as checkable rows. A purpose's id is its position in R.array.ad_purposes plus
 * one; a tap adds the id to or removes it from the details' purposes.
 */
public class PurposesListAdapter extends RecyclerView.Adapter<PurposesListAdapter.ViewHolder> {

    private final String[] purposeNames;
    private final VendorDetails vendorDetails;

    public PurposesListAdapter(Context context, VendorDetails vendorDetails) {
        // The array's length is also the row count, so every position passed to onBindViewHolder
        // indexes this array within range.
        this.purposeNames = context.getResources().getStringArray(R.array.ad_purposes);
        this.vendorDetails = vendorDetails;
    }

    public VendorDetails getVendorDetails() {
        return vendorDetails;
    }

    public static void saveVendorDetails(Context context, VendorDetails vendorDetails) {
        VendorPreferences.saveVendorDetails(context, vendorDetails);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Ids are one-based strings: the row at position 0 is "1" and the row at position 2 is
        // "3".
        String id = String.valueOf(position + 1);
        holder.purpose.setText(purposeNames[position]);
        holder.purpose.setChecked(vendorDetails.purposes.contains(id));
        // Rebinding a recycled row replaces its listener. The lambda captures this bind's id, so a
        // tap edits the purpose of the row now shown.
        holder.purpose.setOnClickListener(view -> {
            if (vendorDetails.purposes.contains(id)) {
                vendorDetails.purposes.remove(id);
            } else {
                vendorDetails.purposes.add(id);
            }
            // The check is set from the collection after the edit rather than flipped, so the mark
            // shows what the details now hold.
            holder.purpose.setChecked(vendorDetails.purposes.contains(id));
        });
    }

    @Override
    public int getItemCount() {
        return purposeNames.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView purpose;

        ViewHolder(View itemView) {
            super(itemView);
            purpose = (CheckedTextView) itemView;
        }
    }
}
