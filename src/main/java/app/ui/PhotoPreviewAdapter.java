/*
 * Shows a list of photo file paths as centre-cropped thumbnails, each with a close button that
 * removes that photo. The adapter works directly on the caller's list, so addPhoto, removal and
 * getPhotos all act on and expose that same list. Every change refreshes the whole list with
 * notifyDataSetChanged.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrera.dortenex.R;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public class PhotoPreviewAdapter extends RecyclerView.Adapter<PhotoPreviewAdapter.PhotoViewHolder> {

    private Context context;
    /**
     * The caller's list itself, not a copy; outside changes show up only after the next refresh.
     */
    private ArrayList<String> photoPaths;

    public PhotoPreviewAdapter(Context context, ArrayList<String> photoPaths) {
        this.context = context;
        this.photoPaths = photoPaths;
    }

    private void removePhotoAt(int position) {
        // Only the upper bound is checked, since positions come from binding and are never
        // negative.
        if (position < photoPaths.size()) {
            photoPaths.remove(position);
            notifyDataSetChanged();
        }
    }

    public void addPhoto(String photoPath) {

        // A path naming no existing file is ignored without any signal to the caller.
        File image = new File(photoPath);
        if (image.exists()) {
            photoPaths.add(photoPath);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, final int position) {

        // The position is captured at bind time. After each removal notifyDataSetChanged rebinds
        // every row, which gives each close button its new index.
        holder.closeView.setOnClickListener(v -> {
            onRemoveClicked(position, v);
        });
        // Both listener callbacks return false, so Glide handles success and failure in its
        // default way.
        Glide.with(context)
                .load(getPhotoPath(position))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .centerCrop()
                .into(holder.photoView);

    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_send_report_photo, parent, false));
    }

    private String getPhotoPath(int position) {
        return photoPaths.get(position);
    }

    private void onRemoveClicked(int pos, View view) {
        removePhotoAt(pos);
    }

    /**
     * Returns the live list; edits made through it trigger no refresh.
     */
    public ArrayList<String> getPhotos() {
        return photoPaths;
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    protected class PhotoViewHolder extends RecyclerView.ViewHolder {
        protected ImageView photoView;
        protected ImageView closeView;

        protected PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.imgPhoto);
            closeView = itemView.findViewById(R.id.imgClose);
        }
    }

}
