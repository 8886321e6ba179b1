/*
 * Connects OkHttp's cookie handling to the WebView CookieManager, so HTTP requests and WebViews
 * read and write one shared cookie store. A single instance is created eagerly. Cookies from a
 * response are stored under the response URL, and cookies for a request are read back for that URL
 * and parsed into OkHttp Cookie objects.
 */
package com.smartadserver.android.library.network;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Cookie Jar (see OkHttp lib) that will use the CookieManager to retrieve and set cookies
 */
public class SASWebviewCookieJar implements CookieJar {

    /**
     * Eager singleton; the private constructor means getInstance is the only way to obtain it.
     */
    private static SASWebviewCookieJar instance = new SASWebviewCookieJar();

    /**
     * Obtained once, when the singleton is built at class load.
     */
    private CookieManager sCookieManager = CookieManager.getInstance();

    private SASWebviewCookieJar() {
    }

    public static SASWebviewCookieJar getInstance() {
        return instance;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            // Stores each cookie, with its attributes, in Set-Cookie form under the full URL
            // string.
            sCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        // May return null when nothing is stored for this URL.
        String cookiesString = sCookieManager.getCookie(urlString);

        if (cookiesString != null && !cookiesString.isEmpty()) {
            // each ';'-separated part is parsed as a cookie of its own
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<Cookie>(cookieHeaders.length);
            for (String header : cookieHeaders) {
                // Parts that fail to parse come back as null and are dropped.
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
            return cookies;
        }
        return Collections.emptyList();
    }
}
