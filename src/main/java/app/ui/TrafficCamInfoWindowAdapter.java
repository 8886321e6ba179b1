/*
 * Builds map info windows showing a traffic camera's image, location and facing, looking up each
 * marker's TrafficCam in a shared map. The map draws an info window as a static snapshot, so an
 * image arriving after display would not appear. The first time a camera opens, the Glide listener
 * marks it loaded and reopens the window. That reopening calls getInfoWindow again, which now
 * takes the plain load path. Each TrafficCam's isMarkerPreviewLoaded flag is the state linking
 * these two passes.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.TrafficCam;

import java.util.HashMap;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public class TrafficCamInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater;
    private Context context;
    private HashMap<Marker, TrafficCam> camsByMarker;

    public TrafficCamInfoWindowAdapter(Context context, HashMap<Marker, TrafficCam> camsByMarker) {
        this.context = context;
        this.camsByMarker = camsByMarker;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(Marker marker) {

        // Stays null for null or unmapped markers. Since getInfoContents also returns null, the
        // map then shows its default window.
        View info = null;

        if (marker != null && camsByMarker.containsKey(marker)) {
            info = inflater.inflate(R.layout.info_window_traffic_cam, null);

            ImageView imgCam = info.findViewById(R.id.imgCam);
            TextView txtLocation = info.findViewById(R.id.txtLocation);
            TextView txtFacing = info.findViewById(R.id.txtFacing);

            TrafficCam cam = camsByMarker.get(marker);

            if (cam != null) {
                txtLocation.setText(cam.location);
                txtFacing.setText(cam.currentView);

                // Example: first open shows the placeholder; the load finishes, the flag is set
                // and the window reopens. The second build sees the flag and loads with no
                // listener, so the window is not reopened again.
                if(!cam.isMarkerPreviewLoaded){
                    // reopens the info window once the preview has loaded
                    Glide.with(getContext())
                            .load(cam.url.concat(cam.image))
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_security_camera)
                                    .dontAnimate())
                            .listener(new TrafficCamImageListener(marker))
                            .into(imgCam);
                }else{
                    Glide.with(getContext())
                            .load(cam.url.concat(cam.image))
                            .into(imgCam);
                }

            }

        }

        return info;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    class TrafficCamImageListener implements RequestListener<Drawable> {

        Marker marker;

        TrafficCamImageListener(Marker marker) {
            this.marker = marker;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Acts only if the window is still open. If it was closed, the flag stays false and
            // the next opening retries this path.
            if (marker != null && marker.isInfoWindowShown()) {
                TrafficCam cam = camsByMarker.get(marker);
                if(cam!=null){
                    cam.isMarkerPreviewLoaded=true;
                }
                marker.showInfoWindow();
            }
            // Returning false lets Glide still put the image into the view.
            return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // A failed load leaves the flag false and the placeholder in place, so each later
            // opening tries the listener path again.
            return false;
        }
    }
}
