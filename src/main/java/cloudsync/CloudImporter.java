/*
 * Downloads the user's saved bookmarks and last-read position from the server and writes the
 * folders into BookmarkDao. Results go to AuthImportInterface as a five-string list: result code,
 * sura, aya, read time and the restoreLevel passed in. The sura, aya and read time default to "1",
 * "1" and "0" whenever the server's data is not read. The import is refused with 403 while the
 * cloudNeedChange flag in remote_config_by_example is true, and CloudExporter is what clears that
 * flag.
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

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import bookmarks.BookmarkDao;
import com.prirovio.alquran.bookmarkonline.AuthImportInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudImporter {

    public void importData(Context context, FirebaseUser firebaseUser, BookmarkDao db, boolean isFromSilentSync, int restoreLevel, AuthImportInterface callback) {
        // restoreLevel is not sent to the server; it is only echoed back as the fifth list entry.
        final String idString = String.valueOf(restoreLevel);
        final ArrayList<String> listDatas = new ArrayList<>();
        // Unlike the exporter, a missing BookmarkDao also ends the call here, since the response
        // handler writes folders into it.
        if (context == null || firebaseUser == null || db == null) {
            if (!isFromSilentSync) {
                listDatas.add("15"); //resultCode
                listDatas.add("1"); //lastReadedSura
                listDatas.add("1"); //lastReadedAya
                listDatas.add("0"); //readTime
                listDatas.add(idString);
                callback.onImportDone(listDatas);
            }
            return;
        }
        final SharedPreferences prefsRemote = context.getSharedPreferences("remote_config_by_example", Context.MODE_PRIVATE);
        final boolean needToChange = prefsRemote.getBoolean("cloudNeedChange", false);

        // A pending cloudNeedChange blocks the import with 403. This is reported even for silent
        // sync, unlike the other exits, when a callback was given.
        if (needToChange) {
            listDatas.add("403"); //resultCode
            listDatas.add("1"); //lastReadedSura
            listDatas.add("1"); //lastReadedAya
            listDatas.add("0"); //readTime
            listDatas.add(idString);
            if (callback != null) callback.onImportDone(listDatas);
            return;
        }
        FormBody.Builder body = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .add("uid", firebaseUser.getUid());
        FormBody requestBody = body.build();

        HttpClientHolder.getClient().newCall(new Request.Builder()
                .url(ApiUrls.IMPORT)
                .post(requestBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This appends to the list created at the start, which is still empty on this
                // path, because the request is only sent when no early exit has filled it.
                if (!isFromSilentSync) {
                    listDatas.add("15"); //resultCode
                    listDatas.add("1"); //lastReadedSura
                    listDatas.add("1"); //lastReadedAya
                    listDatas.add("0"); //readTime
                    listDatas.add(idString);
                    callback.onImportDone(listDatas);
                }
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // "14" survives when the body is read but is not valid JSON or lacks a field, and
                // "15" is set for a failed status or missing body. Sura, aya and read time stay
                // "1", "1" and "0" unless the server's data is read.
                String resultCode = "14";
                String lastReadedSura = "1";
                String lastReadedAya = "1";
                String readTime = "0";
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String result = jsonObject.getString("result");
                        if (result.equals("0")) {
                            JSONObject jsonObjectDatas = jsonObject.getJSONObject("datas");
                            lastReadedSura = jsonObjectDatas.getString("lastread_sura");
                            lastReadedAya = jsonObjectDatas.getString("lastread_aya");
                            readTime = jsonObjectDatas.getString("lastread_lastupdate");
                            // If this or an earlier field is missing, the exception is caught
                            // below and the code stays "14", though values already read, such as
                            // the sura, are kept.
                            JSONArray jsonArrayFolder = jsonObjectDatas.getJSONArray("folder");
                            // the result code is only taken once all data has been read
                            resultCode = jsonArrayFolder.length() > 0 ? db.importFolders(jsonArrayFolder) : result;
                        } else {
                            // A non-zero server result is passed through as it is and nothing is
                            // imported, e.g. "2" leaves the sura, aya and read time at their
                            // defaults.
                            resultCode = result;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    resultCode = "15";
                }
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isFromSilentSync) {
                    // A fresh list is built here, separate from the one declared at the start of
                    // importData.
                    final ArrayList<String> listDatas = new ArrayList<>();
                    listDatas.add(resultCode); //resultCode
                    listDatas.add(lastReadedSura); //lastReadedSura
                    listDatas.add(lastReadedAya); //lastReadedAya
                    listDatas.add(readTime); //readTime
                    listDatas.add(idString);
                    callback.onImportDone(listDatas);
                }
            }
        });
    }

}
