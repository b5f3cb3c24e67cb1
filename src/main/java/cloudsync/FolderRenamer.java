/*
 * Asks the server to rename one online bookmark folder and reports to AuthRenameFolderInterface
 * with a three-string list: result code, the folder id as text, and the requested name. Every exit
 * repeats the id and name, so the list carries them whatever the outcome. The result code is kept
 * as the server's "result" text rather than converted to a number.
 */
package cloudsync;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Call;
import okhttp3.CacheControl;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import com.prirovio.alquran.bookmarkonline.AuthRenameFolderInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class FolderRenamer {

    public void renameFolder(final FirebaseUser firebaseUser, final int folderIdOnline, final String newFolderName, final AuthRenameFolderInterface callback) {
        if (firebaseUser == null) {
            // A null user is answered at once with "15", and no request is made.
            final ArrayList<String> listDatas = new ArrayList<>();
            listDatas.add("15"); //resultCode
            listDatas.add(String.valueOf(folderIdOnline));
            listDatas.add(newFolderName);
            callback.onRenameFolderDone(listDatas);
            return;
        }
        FormBody.Builder body = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .add("uid", firebaseUser.getUid())
                .add("app_id", "YOUR_APP_ID")
                .add("id_online", String.valueOf(folderIdOnline))
                .add("foldername_new", newFolderName);
        FormBody requestBody = body.build();

        HttpClientHolder.getClient().newCall(new Request.Builder()
                .url(ApiUrls.RENAME_FOLDER)
                .post(requestBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ArrayList<String> listDatas = new ArrayList<>();
                listDatas.add("15"); //resultCode
                listDatas.add(String.valueOf(folderIdOnline));
                listDatas.add(newFolderName);
                callback.onRenameFolderDone(listDatas);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Starts as "14", which is kept when the body is read but is not JSON or has no
                // "result". Otherwise the server's value replaces it as text.
                String resultCode = "14";
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        resultCode = jsonObject.getString("result");
                    } catch (Exception ignored) {}
                } else {
                    // A failed status or missing body gives "15", the same code as a network
                    // failure.
                    resultCode = "15";
                }
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ArrayList<String> listDatas = new ArrayList<>();
                listDatas.add(resultCode); //resultCode
                listDatas.add(String.valueOf(folderIdOnline));
                listDatas.add(newFolderName);
                callback.onRenameFolderDone(listDatas);
            }
        });

    }

}
