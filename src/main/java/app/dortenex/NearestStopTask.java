package app.dortenex;

import android.content.Context;

import com.pelrera.dortenex.models.NearestAPIRes;

import app.transit.BusApiUrls;
import app.transit.TflApi;

/**
 * Looks a stop up by its id in the stop search and hands the result (null when offline) to the
 * callback on the main thread.
 */
public class NearestStopTask extends AsyncTaskRunner<NearestAPIRes> {

    public interface Callback {
        void onResult(NearestAPIRes result);
    }

    private final Context context;
    private final String stopId;
    private final String src;
    private final String agency;
    private final Callback callback;

    public NearestStopTask(Context context, String stopId, String src, String agency, Callback callback) {
        this.context = context.getApplicationContext();
        this.stopId = stopId;
        this.src = src;
        this.agency = agency;
        this.callback = callback;
    }

    @Override
    protected NearestAPIRes doInBackground() {
        return new TflApi().getNearestLocations(context, BusApiUrls.searchStops(stopId, src, agency));
    }

    @Override
    protected void onPostExecute(NearestAPIRes result) {
        callback.onResult(result);
    }
}
