/*
 * Client for the remote API service. Subclasses name the service and the app id, and callRemote
 * sends the JSON request through CommandHost.call, then wraps the answer code and text in an
 * ApiResponse for the caller.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.CommandHost;
import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.utils.j0_2;

/** The client side of the kit's IPC: calls a named API of the kit's service with JSON. */
public abstract class BaseApiServiceManager {
    protected Context context;

    protected BaseApiServiceManager(Context context) {
        // Keeps the application context, so a long-lived manager holds no activity.
        this.context = context.getApplicationContext();
    }

    public static BaseApiServiceManager getInstance(Context context) {
        return HmsApiServiceManager.getInstance(context);
    }

    public abstract String getServiceName();

    protected abstract String getAppId();

    public <T> void callApi(String apiName, String json, ResponseCallback<T> callback, Class<T> resultType) {
        callRemote(apiName, json, callback, resultType);
    }

    /** Calls the API by name; its answer reaches the callback, a null callback ignores it. */
    public <T> void callRemote(final String apiName, String json, final ResponseCallback<T> callback,
            final Class<T> resultType) {
        AppLog.info(getServiceName(), "call " + apiName + " for " + getAppId());
        // The caller's own package name is passed with the request.
        CommandHost.call(context, apiName, context.getPackageName(), null, json, new a_2() {
            @Override
            public void onRemoteCallResult(String callName, int code, String result) {
                if (callback == null) {
                    return;
                }
                ApiResponse<T> response = new ApiResponse<>();
                response.setCode(code);
                response.setMessage(result);
                // Only code 200 with a result type fills data, from j0_2.g of the result;
                // otherwise data stays null while the message still holds the raw text.
                if (code == 200 && resultType != null) {
                    response.setData(j0_2.g(result, resultType));
                }
                callback.onResponse(callName, response);
            }
        });
    }
}
