/*
 * Uploads the local bookmark folders and the last-read position to the server and reports a result
 * code to AuthExportInterface. Folders come from BookmarkDao and are serialised with Gson, and the
 * last-read sura, aya and date come from the default preferences. When there is nothing to send,
 * or the server answers 0, the cloudNeedChange flag in the remote_config_by_example preferences is
 * cleared, and CloudImporter checks that flag before importing. With isFromSilentSync set, the
 * callback is never invoked.
 */
package cloudsync;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Call;
import okhttp3.CacheControl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import bookmarks.BookmarkDao;
import com.prirovio.alquran.App;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkonline.AuthExportInterface;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class CloudExporter {

    public void export(Context context, FirebaseUser firebaseUser, boolean calledAfterLogin, AuthExportInterface callback, boolean isFromSilentSync) {
        if (context == null || firebaseUser == null) {
            // Silent sync gets no report on any path, including this early exit.
            if (!isFromSilentSync)
                callback.onExportDone(15);
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        BookmarkDao db = new BookmarkDao(context);

        // Stays "{}" when there are no folders or serialisation throws, so the bookmark field
        // still carries a JSON value.
        String json = "{}";
        ArrayList<BookmarkFolder> listFolders = db.getFoldersWithItems();
        if (!listFolders.isEmpty()) {
            try {
                Gson gson = new GsonBuilder().create();
                JsonArray data = gson.toJsonTree(listFolders).getAsJsonArray();
                json = data.toString();
            } catch (JsonIOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int lastReadedSura = App.getIntPref(prefs, "lastReadSura", 1);
        int lastReadedAya = App.getIntPref(prefs, "lastReadAya", 1);
        // 0 is the default when no read was ever recorded, and the check below treats it as having
        // no last-read position to export.
        long lastReadDate = prefs.getLong("lastReadDate", 0);

        SharedPreferences getPrefRemoteConfig = context.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorRemoteConfig = getPrefRemoteConfig.edit();

        // With nothing to export, no request is made. The result is 0, or 90 when called right
        // after login, and cloudNeedChange is cleared as if an export had succeeded.
        if (listFolders.isEmpty() && lastReadDate == 0) {
            if (!isFromSilentSync) {
                int resultCode = 0;
                if (calledAfterLogin)
                    resultCode = 90;
                editorRemoteConfig.putBoolean("cloudNeedChange", false);
                editorRemoteConfig.apply();
                callback.onExportDone(resultCode);
            }
            return;
        }
        FormBody.Builder body = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .add("name", Objects.requireNonNull(firebaseUser.getDisplayName()))
                .add("uid", firebaseUser.getUid())
                .add("app_id", "YOUR_APP_ID")
                .add("bookmark", json)
                .add("lastread_sura", String.valueOf(lastReadedSura))
                .add("lastread_aya", String.valueOf(lastReadedAya))
                .add("lastread_lastupdate", String.valueOf(lastReadDate))
                .add("is_after_login", String.valueOf(calledAfterLogin));
        FormBody requestBody = body.build();

        HttpClientHolder.getClient().newCall(new Request.Builder()
                .url(ApiUrls.EXPORT)
                .post(requestBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isFromSilentSync)
                    callback.onExportDone(15);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Starts at 15 for an unsuccessful status or no body, becomes 14 once a body is
                // read, and takes the server's integer "result" if the body parses.
                int resultCode = 15;
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();
                    resultCode = 14;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        resultCode = jsonObject.getInt("result");
                        // Only a server result of 0 clears cloudNeedChange. Any other code leaves
                        // the flag as it was, so if it was set, CloudImporter keeps refusing with
                        // 403.
                        if (resultCode == 0) {
                            editorRemoteConfig.putBoolean("cloudNeedChange", false);
                            editorRemoteConfig.apply();
                        }
                    } catch (Exception ignored) {
                    }
                }
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isFromSilentSync) {
                    // Success after login is reported as 90 instead of 0, matching the no-data
                    // path above, e.g. calledAfterLogin with {"result":0} reports 90.
                    if (calledAfterLogin && resultCode == 0)
                        resultCode = 90;
                    callback.onExportDone(resultCode);
                }
                call.cancel();
            }
        });

    }

}
