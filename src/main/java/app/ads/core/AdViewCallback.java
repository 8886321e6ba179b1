/*
 * Callback contract for a web-based ad view: lifecycle and progress notices, the loaded content
 * record, JavaScript events and results, duration and position, and URL handling and script
 * injection on an attached WebView.
 */
package app.ads.core;

import android.net.Uri;
import android.webkit.WebView;

import app.ads.js.JsEvent;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public interface AdViewCallback<V extends WebPageController> {
    void onPrepare();

    void onProgress(int progress);

    void onSizeChanged(int width, int height);

    void onPause();

    void onResume();

    void onAdLoaded(ContentRecord contentRecord);

    void notifyJsEvent(String event, String data, String extra);

    void setDuration(long duration);

    long getDuration();

    void setPosition(long position);

    void attachWebView(WebView view);

    boolean shouldOverrideUrl(WebView view, Uri url);

    void injectScript(String script, WebView view);

    void onResult(JsEvent event);
}
