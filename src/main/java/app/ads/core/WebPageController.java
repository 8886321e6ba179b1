/*
 * Declares page operations on top of BaseWebInterface: reading the current URL, loading a URL,
 * going back, reporting an event and closing.
 */
package app.ads.core;

public interface WebPageController extends BaseWebInterface {
    String getCurrentPageUrl();

    void loadUrl(String url);

    void onBack();

    void reportEvent(String param1, String param2, String param3);

    void close();
}
