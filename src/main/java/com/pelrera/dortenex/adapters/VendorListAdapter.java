/*
 * Lists the ad vendor names from a string array as plain text rows and carries a VendorDetails for
 * the screen that shows them. The static helpers turn the details' purposes into a consent string
 * and pass the details to VendorPreferences for storage. The rows are read-only, so nothing in
 * this adapter changes the details.
 */
package com.pelrera.dortenex.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.VendorDetails;
import com.pelrera.dortenex.utils.VendorPreferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the ad providers that the consent choices apply to, and holds those choices.
 */
public class VendorListAdapter extends RecyclerView.Adapter<VendorListAdapter.ViewHolder> {

    private final String[] vendors;
    private final VendorDetails vendorDetails;

    public VendorListAdapter(Context context, VendorDetails vendorDetails) {
        // The row count is this array's length, so the index in onBindViewHolder is always in
        // range.
        this.vendors = context.getResources().getStringArray(R.array.ad_vendors);
        this.vendorDetails = vendorDetails;
    }

    public VendorDetails getVendorDetails() {
        return vendorDetails;
    }

    public static void saveVendorDetails(Context context, VendorDetails vendorDetails) {
        VendorPreferences.saveVendorDetails(context, vendorDetails);
    }

    /** The ids of the chosen purposes in ascending order, comma-separated: "1,3,4". */
    public static String buildConsentString(VendorDetails vendorDetails) {
        // The purposes are copied first, so sorting does not reorder the details' own collection.
        ArrayList<String> purposes = new ArrayList<>(vendorDetails.purposes);
        // This uses natural String order: purposes {"4","1","3"} sort to "1","3","4" and join to
        // "1,3,4". No purposes gives an empty string.
        Collections.sort(purposes);
        return TextUtils.join(",", purposes);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(vendors[position]);
    }

    @Override
    public int getItemCount() {
        return vendors.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            // simple_list_item_1 provides its text view under android.R.id.text1.
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
