/*
 * Callback taking the API name and its typed ApiResponse.
 */
package app.ads.core;

public interface ResponseCallback<T> {
    void onResponse(String apiName, ApiResponse<T> response);
}
