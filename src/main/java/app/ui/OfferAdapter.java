/*
 * Supplies offer rows to an AdapterView: each row shows an offer's title, its image and its
 * vendor's image, with both images loaded by Glide. Rows are reused through convertView, and an
 * OfferViewHolder is kept in the view tag. A progress bar on each row stays visible until Glide
 * reports success or failure for the offer image.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.Offer;

import java.util.ArrayList;

public class OfferAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Offer> offers;
    private LayoutInflater inflater;


    /**
     * The list is kept by reference, so the adapter always reads the caller's current contents.
     */
    public OfferAdapter(Context context, ArrayList<Offer> offers) {
        this.context = context;
        this.offers = offers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Offer getItem(int position) {
        return offers.get(position);
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    /**
     * All rows share id 0, so callers must identify rows by position through getItem.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OfferViewHolder viewHolder = null;
        if (convertView == null) {
             convertView = inflater.inflate(R.layout.list_item_offer, parent, false);
             viewHolder = new OfferViewHolder(convertView);
              convertView.setTag(viewHolder);
        } else {
               viewHolder = (OfferViewHolder) convertView.getTag();
        }

        final Offer offer = getItem(position);
        viewHolder.titleText.setText(offer.title);
        // The spinner is shown again on every bind because a recycled row may have hidden it for
        // an earlier offer.
        viewHolder.timerProgress.setVisibility(View.VISIBLE);

        // Copied into a final local so the anonymous listener below can capture it.
        final OfferViewHolder finalHolder = viewHolder;
        // DiskCacheStrategy.ALL caches both the original and the transformed image on disk. The
        // listener hides the spinner on either outcome, and returning false lets Glide go on with
        // its normal handling of the target.
        Glide.with(context)
                .load(offer.img)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        finalHolder.timerProgress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        finalHolder.timerProgress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into( viewHolder.offerImage);

        // Uses default caching and no listener, so the spinner does not depend on the vendor
        // image.
        Glide.with(context).load(offer.vendor_img).into(viewHolder.vendorImage);
        return convertView;
    }

    class OfferViewHolder {
        ImageView offerImage;
        ImageView vendorImage;
        TextView titleText;
        ProgressBar timerProgress;
        OfferViewHolder(View view) {
            offerImage = view.findViewById(R.id.imgOffer);
            vendorImage = view.findViewById(R.id.imgVendor);
            titleText = view.findViewById(R.id.txtTitle);
            timerProgress = view.findViewById(R.id.pbTimer);
        }
    }
}
