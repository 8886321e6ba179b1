/*
 * Looks up the regions near one coordinate by calling TflApi.getRegions with the URL from
 * BusApiUrls.regionsNear. It then passes the list to a RegionCallback, but only while the weakly
 * held context is still alive.
 */
package app.dortenex;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelrera.dortenex.models.Region;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.transit.TflApi;
import app.transit.BusApiUrls;

public class RegionLoader extends AsyncTaskRunner<ArrayList<Region>> {

    public WeakReference<Context> contextWeakReference;
    private double lat;
    private double lng;
    private RegionCallback callback;

    public RegionLoader(WeakReference<Context> weakReference,
                        double lat, double lng, RegionCallback callback) {
        this.lat = lat;
        this.lng = lng;
        this.contextWeakReference = weakReference;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A context that is already gone reports onError but does not stop the task; onPostExecute
        // then skips onRegions on the same check.
        if (contextWeakReference.get() == null && callback != null) {
            callback.onError();
        }
    }

    @Override
    protected void onPostExecute(@NonNull ArrayList<Region> regionsNear) {
        super.onPostExecute(regionsNear);
        if (contextWeakReference.get() != null && callback != null) {
            callback.onRegions(regionsNear);
        }
    }

    @NonNull
    @Override
    protected  ArrayList<Region> doInBackground() {
        // The context may be null here if it was collected after onPreExecute.
        return TflApi.getRegions(contextWeakReference.get(),
                BusApiUrls.regionsNear(lat, lng));
    }

    public interface RegionCallback {
        void onRegions(ArrayList<Region> regionsNear);
        void onError();
    }
}
