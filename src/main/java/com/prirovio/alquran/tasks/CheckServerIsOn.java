/*
 * Probes up to three server URLs from App with GET requests that skip the cache, while a progress
 * dialog is shown. The chain starts at checkSecondServer with the main URL, then checkFirstServer
 * with the second URL, then checkThirdServer. Each step moves on when the response is not 200 or
 * the call throws. The cancelled flag is checked before and after each request, and the dialog's
 * cancel listener is given this instance. The check methods block on network calls.
 */
package com.prirovio.alquran.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.interfaces.CheckServerInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.helpers.HttpClientHolder;
import listeners.CheckServerCancelListener;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// The checks return 1, 2 or 3 for the server that answered, 4 when none did or the check was cancelled.
public class CheckServerIsOn {
    public final Context context;
    public final OkHttpClient httpClient;
    public final ExecutorService executor;
    public final Handler handler;
    public final String endpoint;
    public final AppCompatActivity activity;
    public final ProgressDialog progressDialog;
    /**
     * The request in flight is not aborted, so a cancel takes effect only when that request
     * returns or at the next step.
     */
    public boolean cancelled = false;

    public CheckServerIsOn(Context context, String endpoint, CheckServerInterface callback, boolean isLight) {
        this.context = context;
        this.endpoint = endpoint;
        // The callback must be an AppCompatActivity, or this cast throws ClassCastException.
        this.activity = (AppCompatActivity) callback;
        this.httpClient = HttpClientHolder.getClient();
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());

        int theme = R.style.AndiDialogProgressLight;
        if (!isLight) {
            theme = R.style.AndiDialogProgressDark;
        }

        this.progressDialog = new ProgressDialog(context, theme);
        this.progressDialog.setMessage(context.getString(R.string.msg_checking_server_download));
        // A style of 0 is ProgressDialog.STYLE_SPINNER, which shows an indeterminate spinner.
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setOnCancelListener(new CheckServerCancelListener(this));
        // The dialog is shown from the constructor, so the object must be built on the main
        // thread.
        this.progressDialog.show();
    }

    /**
     * Uses the second server URL and returns 2 on success; otherwise it falls through to the third
     * server.
     */
    public final int checkFirstServer() {
        if (this.cancelled) return 4;
        Request request = new Request.Builder()
                .url(App.getSecondServerUrl(this.context) + endpoint)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        try (Response response = this.httpClient.newCall(request).execute()) {
            if (this.cancelled) return 4;
            // Only code 200 counts, so a successful 204 still moves on to the next server.
            return (response.isSuccessful() && response.code() == 200) ? 2 : checkThirdServer();
        } catch (Exception e) {
            return checkThirdServer();
        }
    }

    /**
     * Entry point of the chain, which returns 1 when the main URL answers 200; otherwise it
     * continues with checkFirstServer.
     */
    public final int checkSecondServer() {
        if (this.cancelled) return 4;
        Request request = new Request.Builder()
                .url(App.getMainServerUrl(this.context) + endpoint)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        try (Response response = this.httpClient.newCall(request).execute()) {
            if (this.cancelled) return 4;
            return (response.isSuccessful() && response.code() == 200) ? 1 : checkFirstServer();
        } catch (Exception e) {
            return checkFirstServer();
        }
    }

    /**
     * Last step of the chain: it returns 3 on 200, and 4 on any other code or exception.
     */
    public final int checkThirdServer() {
        if (this.cancelled) return 4;
        Request request = new Request.Builder()
                .url(App.getThirdServerUrl(this.context) + endpoint)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        try (Response response = this.httpClient.newCall(request).execute()) {
            if (this.cancelled) return 4;
            return (response.isSuccessful() && response.code() == 200) ? 3 : 4;
        } catch (Exception e) {
            return 4;
        }
    }
}
