/*
 * Hosts an in-app web page with a custom title bar, a progress bar, back, refresh and exit
 * buttons, and JavaScript turned on. handleIntent picks the address to load from the launching
 * intent and may keep an EventInfo from it. When one of two contact-form pages finishes loading,
 * fillLocationForm and injectTravelForm fill that form's fields through a JavaScript URL, using
 * the event details and the last known location. Page file-upload requests go to a system chooser,
 * and the chosen files come back through onActivityResult. Back presses move back through the page
 * history before the screen closes.
 */
package com.pelrera.dortenex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.EventInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.dortenex.Logger;

public class BrowserActivity extends BaseMapConnection {
    private TextView titleView;
    private WebView webView;
    private ProgressBar progressBar;
    private ValueCallback<Uri[]> filePathCallback;
    private EventInfo eventInfo;


    /**
     * Picks the location text and coordinates for the form, then hands them to injectTravelForm; a
     * null event stops here because the injected script reads eventInfo's fields.
     */
    private void fillLocationForm(EventInfo eventInfo) {
        if (eventInfo == null)
            return;

        // With a last location of 51.5 / -0.12 the "Input" field gets "51.5, -0.12" and the
        // coordinates field gets "51.5,-0.12".
        if (DorteNex.getInstance(this).getLastLocation() != null) {
            injectTravelForm(DorteNex.getInstance(this).getLastLocation().getLatitude() + ", " +
                    DorteNex.getInstance(this).getLastLocation().getLongitude(), DorteNex.getInstance(this).getLastLocation().getLatitude(),
                    DorteNex.getInstance(this).getLastLocation().getLongitude());
        } else {
            // With no known location, the event name plus a fixed suffix becomes the location text
            // and both coordinates are sent as 0.0.
            injectTravelForm(eventInfo.mEventname + " Bus Stop - LBA Android", 0.0, 0.0);
        }
    }


    private class WebChromeHandler extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.debug("message", "data : " + message);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Resetting to 0 before adding newProgress makes the bar show exactly newProgress
            // rather than a running total; at 100 it is hidden.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.incrementProgressBy(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }

        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Any earlier upload request still waiting is answered with null first, so the page is
            // not left waiting on it once the callback is replaced.
            if (BrowserActivity.this.filePathCallback != null) {
                BrowserActivity.this.filePathCallback.onReceiveValue(null);
                BrowserActivity.this.filePathCallback = null;
            }
            BrowserActivity.this.filePathCallback = filePathCallback;
            final Intent takePictureIntent = Build.VERSION.SDK_INT >= 21
                    ? fileChooserParams.createIntent()
                    : null;
            try {
                // Request code 2 is the one onActivityResult passes to
                // FileChooserParams.parseResult.
                startActivityForResult(takePictureIntent, 2);
            } catch (final ActivityNotFoundException e) {
                // If no chooser can be opened, the stored callback is dropped and false is
                // returned, so the page receives no answer from this activity.
                BrowserActivity.this.filePathCallback = null;
                Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }


    private class WebPageClient extends WebViewClient {

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            Logger.debug("URL", "onFormResubmission : " + view.getUrl());
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            titleView.setText(view.getTitle());
            // Only these two addresses, compared in full and ignoring case, trigger the form fill;
            // other pages only update the title.
            if (url.equalsIgnoreCase("https://tfl.gov.uk/help-and-contact/contact-us-about-bus-staff") ||
                    url.equalsIgnoreCase("https://tfl.gov.uk/help-and-contact/contact-us-about-buses")) {

                fillLocationForm(eventInfo);

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("URL", "onPageStarted : " + url);
            super.onPageStarted(view, url, favicon);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        setCurrentScreenName(BrowserActivity.class.getSimpleName());
        initViews();
        handleIntent(getIntent());
        logPage(this.getClass().getSimpleName());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        titleView = findViewById(R.id.txtTitle);
        findViewById(R.id.imgExit).setOnClickListener(this::onExitClick);
        findViewById(R.id.imgBack).setOnClickListener(this::onBackClick);
        findViewById(R.id.imgRefresh).setOnClickListener(this::onRefreshClick);
        progressBar = findViewById(R.id.progressLoading);
        webView = findViewById(R.id.wvDorteNex);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeHandler());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

    }

    @SuppressLint("AddJavascriptInterface")
    private void handleIntent(Intent intent) {

        // The branches are checked in order, so an intent with both credentials and event_info
        // takes the first branch, which loads the url but reads neither credential nor event info.
        // If no branch matches, nothing is loaded.
        if (intent.hasExtra("UserName") && intent.hasExtra("Password") &&
                intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            loadPage(url);
        } else if (intent.hasExtra("event_info") && intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            eventInfo = (EventInfo) intent.getSerializableExtra("event_info");
            // currentLocation is not declared in this class; it is set here from the "location"
            // extra, which may be absent.
            currentLocation = intent.getParcelableExtra("location");
            loadPage(url);
        } else if (intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            loadPage(url);
        } else if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString())) {
            String url = intent.getData().toString();
            loadPage(url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2) {
            if (filePathCallback == null)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult turns the chooser's result code and intent into the Uri array the
                // page expects; the callback is cleared afterwards so the next request starts
                // fresh.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams
                        .parseResult(resultCode, intent));
            }
            filePathCallback = null;
        } else if (requestCode == 1) {
            if (filePathCallback == null)
                return;
            // Wraps the returned data in a one-element array; a cancelled or empty result gives an
            // array holding null.
            Uri[] results = {(intent == null || resultCode != RESULT_OK) ? null : intent.getData()};
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    private void destroyWebView() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    private void onExitClick(View view) {
        finish();
    }

    private void onBackClick(View view) {
        goBackOrFinish();
    }

    private void onRefreshClick(View view) {
        webView.reload();
    }

    private void injectTravelForm(String location, double lat, double lng) {
        // Runs an inline function in the loaded page that sets seven form fields by element id:
        // today's date as dd/MM/yyyy, three event fields, the location text, a fixed referrer and
        // "lat,lng". String values go through escapeJs, while the doubles are appended as Java
        // prints them.
        webView.loadUrl("javascript: (function() {" +
                "document.getElementById('TravelContact_DateOfTravel').value= '" +
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()) + "';" +
                "document.getElementById('TravelContact_RouteNumber').value= '" + escapeJs(eventInfo.mEventid) + "';" +
                "document.getElementById('TravelContact_VehicleRegistrationNumber').value= '" + escapeJs(eventInfo.mRegNumber) + "';" +
                "document.getElementById('InputTo').value= '" + escapeJs(eventInfo.mEventplace) + "';" +
                "document.getElementById('Input').value= '" + escapeJs(location) + "';" +
                "document.getElementById('TravelContact_Referrer').value= 'LBA-Android';" +
                "document.getElementById('Travel_Contact_LocationCoordinates').value= '" + lat + "," + lng + "';" +
                "})" +
                " ();");
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(Object value) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example, O'Neil becomes O\'Neil. A null value becomes the text
        // "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String data) {
        // Turns image loading and JavaScript on again before each load, then loads the given
        // address as-is.
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(data);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroy the WebView only after its zoom controls have timed out
            long timeOut = ViewConfiguration.getZoomControlsTimeout() + 1000;
            // The destroy is posted to the main thread, so it runs after this onDestroy has
            // returned.
            new Handler(Looper.getMainLooper())
                    .postDelayed(this::destroyWebView, timeOut);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Handle webview go back when pressed back button
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Back presses step through the page history, and the activity closes only when there
            // is no history left.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                goBackOrFinish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void goBackOrFinish() {
        // Shared by the back button and the hardware back key, so both behave the same.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
