package com.prirovio.alquran;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About the app: a page shipped with the app, shown in a WebView.
 */
public class ActivityInfoApp extends AppCompatActivity {

    /** The page under assets/html. */
    protected String page() {
        return "info_app.html";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance.settings.load(this);
        if (App.instance.settings.isDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_sholat);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/html/" + page());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
