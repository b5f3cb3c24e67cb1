/*
 * Fetches the remote configuration JSON with the shared OkHttp client. When every expected key is
 * present, it stores server addresses, Hijri adjustment settings, an interstitial interval in
 * minutes and two social-account flags with their account ids in the "remote_config_by_example"
 * preferences. The listener receives the parsed version_app. It receives 0 for a null context, a
 * network failure, or an unsuccessful or bodiless response. Callbacks other than the null-context
 * one run on an OkHttp worker thread.
 */
package app.helpers;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.interfaces.RemoteConfigAndCheckUpdaterInterface;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import config.ServerConfig;

public class RemoteConfigUpdater {
    public void checkRemoteConfig(Context context, final RemoteConfigAndCheckUpdaterInterface listener){
        if (context==null){
            listener.onRemoteConfigAndCheckUpdateDone(0);
            return;
        }
        // The query string carries a fixed app identifier, and FORCE_NETWORK bypasses OkHttp's
        // response cache.
        Request request = new Request.Builder().url(ServerConfig.getRemoteConfigUrl() + "?success=true&appID=com.example.alquran.melayu").get().cacheControl(CacheControl.FORCE_NETWORK).build();
        OkHttpClient client = HttpClientHolder.getClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call ex, IOException e) {
                listener.onRemoteConfigAndCheckUpdateDone(0);
                ex.cancel();
            }

            @Override
            public void onResponse(Call ex, Response response) throws IOException {
                int versionApp = 0;
                if (response.isSuccessful() && response.body() != null) {
                    String responseJson = response.body().string();
                    try {
                        JSONObject jO = new JSONObject(responseJson);
                        SharedPreferences.Editor editor = Objects.requireNonNull(context).getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE).edit();
                        // version_app is read first. If a later key is missing, the listener still
                        // gets the version, for example 42. The JSONException then skips apply, so
                        // no setting is saved, not even last_check_remote.
                        versionApp = jO.getInt("version_app");
                        String server1 = jO.getString("server_satu") ;
                        String server2 = jO.getString("server_dua") ;
                        String server3 = jO.getString("server_tiga") ;
                        boolean hijriUsingUmm = jO.getBoolean("hijriUsingUmm");
                        int adjustHijriRemoteUmm = jO.getInt("adjustHijrRemoteUmm");
                        int adjustHijriRemoteJoda = jO.getInt("adjustHijrRemoteJoda");
                        long minute = jO.getLong("minuteToShowInterstitial");
                        boolean eFish = jO.getBoolean("showInstagram");
                        String eFishID = jO.getString("accountInstagram");
                        boolean fbPage = jO.getBoolean("showFacebook");
                        String pageId = jO.getString("accountFacebook");
                        // This timestamp is written only when every key above parsed.
                        editor.putLong("last_check_remote", System.currentTimeMillis());
                        editor.putString("server_satu", server1);
                        editor.putString("server_dua", server2);
                        editor.putString("server_tiga", server3);
                        editor.putBoolean("hijriUsingUmm", hijriUsingUmm);
                        editor.putInt("adjustHijrRemoteUmm", adjustHijriRemoteUmm);
                        editor.putInt("adjustHijrRemoteJoda", adjustHijriRemoteJoda);
                        editor.putLong("minuteToShowInterstitial", minute);
                        editor.putBoolean("showInstagram", eFish);
                        editor.putString("accountInstagram", eFishID);
                        editor.putBoolean("showFacebook", fbPage);
                        editor.putString("accountFacebook", pageId);
                        // All values go through one editor applied here, so the listed keys are
                        // updated together or not at all.
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
                try {
                    // The body string has already been read, so closing releases the connection
                    // before the listener is told.
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // versionApp stays 0 unless version_app was parsed.
                listener.onRemoteConfigAndCheckUpdateDone(versionApp);
            }
        });
    }
}
