package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a map of the "address" extra (a street address or "lat,lon") in a web view. The "mapAction"
 * extra picks the map: 0 shows the place, any other value the directions to it, as the map links of
 * MapUtils are built.
 */
public class MapInWebActivity extends Activity {

    private static final String TAG = "MapInWebActivity";

    public WebView webView;

    /** The map page for an address and a map action. */
    public static String getMapUrl(String address, int mapAction) {
        String query = Uri.encode(address == null ? "" : address.trim());
        if (mapAction == 0) {
            return "https://www.google.com/maps/search/?api=1&query=" + query;
        }
        return "https://www.google.com/maps/dir/?api=1&destination=" + query;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getMapUrl(getIntent().getStringExtra("address"), getIntent().getIntExtra("mapAction", 0));
        Log.i(TAG, "onCreate " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
