/*
 * Extends WebPageController with access to the underlying WebView, URL loading, JavaScript
 * interface registration and reset.
 */
package app.ads.core;

import android.webkit.WebView;

public interface WebViewHost extends WebPageController {
    void reset();

    void loadUrl2(String url);

    WebView getWebView();

    void addJsInterface(Object object, String interfaceName);
}
