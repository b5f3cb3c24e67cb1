package app.helpers;

import G1.A_2;
import G1.C_2;
import G1.d_2;
import G1.y_2;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.interfaces.RemoteConfigAndCheckUpdaterInterface;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerConfig;

/**
 * Fetches remote settings, stores them in the "remote_config_by_example" preferences and reports
 * version_app to the listener.
 */
public class RemoteConfigUpdater {
    /**
     * The listener receives 0 when the context is null or the request fails.
     */
    public void checkRemoteConfig(Context context, final RemoteConfigAndCheckUpdaterInterface listener){
        if (context==null){
            listener.onRemoteConfigAndCheckUpdateDone(0);
            return;
        }
        A_2 request = new A_2.a_2().k(ServerConfig.getRemoteConfigUrl() + "?success=true&appID=com.example.alquran.melayu").d().c(d_2.o).b();
        y_2 client = HttpClientHolder.getClient();
        G1.e call = client.u(request);
        call.e(new G1.f_2() {
            @Override
            public void a(G1.e ex, IOException e) {
                listener.onRemoteConfigAndCheckUpdateDone(0);
                ex.cancel();
            }

            @Override
            public void b(G1.e ex, C_2 response) {
                int versionApp = 0;
                if (response.q() && response.c() != null) {
                    String responseJson = response.c().h();
                    try {
                        JSONObject jO = new JSONObject(responseJson);
                        SharedPreferences.Editor editor = Objects.requireNonNull(context).getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE).edit();
                        // Every key is required. If a later key is missing, the parsed version is
                        // still reported, but nothing is stored.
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
                        // last_check_remote is written only when every key parsed.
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
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The response is closed only on this branch, where the body was read.
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Called on every response; it stays 0 when the body branch is not taken.
                listener.onRemoteConfigAndCheckUpdateDone(versionApp);
            }
        });
    }
}
