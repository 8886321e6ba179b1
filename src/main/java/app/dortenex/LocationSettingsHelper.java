/*
 * Checks whether the device's location settings meet a high-accuracy request with a 10-second
 * interval and a 5-second fastest interval. When prompt is true and the failure is resolvable, it
 * shows the system dialog to fix them. setActivity must be called first, because the activity is
 * the settings client's context and the scope of both listeners.
 */
package app.dortenex;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

public class LocationSettingsHelper
{

    private Activity activity;

    /**
     * Other exceptions, or a false prompt, are ignored. The dialog's outcome returns to the
     * activity's result handler under request code 264, and a failure to send it is swallowed.
     */
    private void handleResolvableException(boolean prompt, Exception e)
    {
        if ((e instanceof ResolvableApiException) && prompt)
        {
            try
            {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                resolvable.startResolutionForResult(activity, 264);
            }
            catch (IntentSender.SendIntentException sendEx)
            {
            }
        }
    }

    public void setActivity(Activity activity)
    {
        try
        {
            this.activity = activity;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void requestLocationSettings(boolean prompt)
    {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new
                LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(activity, LocationSettingsHelper::onSettingsSuccess);
        task.addOnFailureListener(activity, e -> LocationSettingsHelper.this.handleResolvableException(prompt, e));
    }

    private static void onSettingsSuccess(LocationSettingsResponse locationSettingsResponse)
    {
        // All location settings are satisfied. The client can initialize location
        // requests here.
    }
}
