/*
 * Shows a prayer-information page in a WebView, loaded from the server when a network is available
 * and otherwise from a bundled HTML asset that matches the light or dark theme. The WebView stays
 * hidden behind a progress bar until a page finishes loading. Main-frame load errors, main-frame
 * HTTP error statuses and a 7000 ms timeout all fall back to the bundled page. The shared loading
 * flag and handler connect the timeout checks to onPageFinished and onDestroy. Web and store links
 * opened from the page are passed to other apps through ACTION_VIEW intents.
 */
package com.prirovio.alquran;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import config.ServerConfig;

public class ActivityInfoSholat extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Stays true until the first onPageFinished; reportTimeout falls back to the bundled page only
     * while it is still true.
     */
    private boolean loading = true;
    /**
     * Chooses both the server URL suffix and the bundled asset name, so the page matches the
     * activity theme.
     */
    private boolean lightTheme = true;
    /**
     * Holds the pending timeout checks posted by onPageStarted; onDestroy clears them all.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)){
            // The theme must be set before setContentView inflates the layout, or the dark theme
            // would not apply to these views.
            setTheme(R.style.AppThemeDark);
            lightTheme = false;
        }
        setContentView(R.layout.activity_sholat);
        //Display toolbar
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //update full screen
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Sets or clears only the fullscreen bit, leaving the other window flags untouched.
        if (App.instance.settings.fullScreen){
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(layoutParams);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        // Hidden at first so the user sees the progress bar rather than a blank or half-loaded
        // page; onPageFinished swaps the two.
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                //fall back to the local page if loading takes too long
                Runnable checkTimeout = () -> reportTimeout(view);
                // Every page start posts its own check 7000 ms later. A check that runs after the
                // first page has finished does nothing, and onDestroy drops those still waiting.
                handler.postDelayed(checkTimeout, 7000);
            }
            // Runs for every finished page, including the bundled fallback, so the spinner also
            // goes away after an error.
            @Override
            public void onPageFinished(WebView view, String url) {
                loading = false;
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both schemes are opened by an external app rather than inside this WebView;
                // returning true tells the WebView not to load the URL itself.
                if(url.startsWith("http://") || url.startsWith("https://")){
                    try{
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(urlIntent);
                    }catch (ActivityNotFoundException anfe){
                        //no app found to handle this
                        App.showToast(ActivityInfoSholat.this,getString(R.string.msg_action_cannot_start));
                    }
                    return true;
                } else if (url.startsWith("market://")) {
                    try{
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(marketIntent);
                    }catch (ActivityNotFoundException anfe){
                        //no app found to handle this
                        App.showToast(ActivityInfoSholat.this,getString(R.string.msg_store_app_unidentified));
                    }
                    return true;
                }
                return false;
            }
            // Newer request-based callback; it forwards the URL string to the older overload so
            // both paths use one set of scheme rules.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri webResUrl = request.getUrl();
                if (webResUrl != null) {
                    shouldOverrideUrlLoading(view, webResUrl.toString());
                    // The older overload's result is not used here, so any non-null URL counts as
                    // handled and is not loaded by the WebView.
                    return true;
                }
                return false;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                int code = error.getErrorCode();
                String desc = error.getDescription().toString();
                String failingUrl = request.getUrl().toString();
                // This sends errors of the page itself from the request-based callback into the
                // older overload, so both paths show the same bundled page.
                if (request.isForMainFrame()) onReceivedError(view, code, desc, failingUrl);
            }
            // All arguments are ignored; every call simply replaces the content with the bundled
            // page for the current theme.
            @Override
            public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
                String themeName = lightTheme ? "sholat_light.html" : "sholat_dark.html";
                webView.loadUrl("file:///android_asset/html/".concat(themeName));
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                String themeName = lightTheme ? "sholat_light.html" : "sholat_dark.html";
                // An HTTP error status of the page itself also falls back to the bundled page.
                if (request.isForMainFrame()) webView.loadUrl("file:///android_asset/html/".concat(themeName));
            }
            // Runs on the handler 7000 ms after a page start and does nothing once any page has
            // finished loading.
            private void reportTimeout(WebView view) {
                if (loading) {
                    // Reuses the error path so a timeout shows the same bundled page as a network
                    // error.
                    onReceivedError(view, 1, "", "");
                }
            }

        });
        if (App.isNetworkAvailable(this)){
            String imageThemeName = "com.example.alquran.melayu";
            String themeName = lightTheme ? "_light" : "_dark";
            // The URL is the server base URL plus "html/info-sholat/", a fixed name, and "_light"
            // or "_dark"; with the dark theme the URL ends in "..._dark".
            webView.loadUrl(ServerConfig.getBaseUrl().concat("html/info-sholat/").concat(imageThemeName).concat(themeName));
        }else {
            String themeName = lightTheme ? "sholat_light.html" : "sholat_dark.html";
            webView.loadUrl("file:///android_asset/html/".concat(themeName));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // Calling this both before and after finish suppresses the close animation, so the
            // screen disappears without a transition.
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        // Passing null removes every pending timeout check, so none can touch the WebView after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
