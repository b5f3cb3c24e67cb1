/*
 * Loads a local HTML asset into a WebView inside the shared screen frame; subclasses can override
 * page() to show another asset.
 */
package com.prirovio.alquran;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;


/**
 * About the app: a page shipped with the app, shown in a WebView.
 */
public class ActivityInfoApp extends ActivityBase {

    /** The page under assets/html. */
    protected String page() {
        return "info_app.html";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScreen(R.layout.activity_sholat);
        // The layout's progress bar is hidden, because the page loads from the app's assets.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/html/" + page());
    }
}
