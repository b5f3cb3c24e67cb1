/*
 * Asks the server to delete one online bookmark folder, identified by its online id, and reports
 * an integer code to AuthDeleteFolderInterface. A null user is answered at once with 15. Otherwise
 * the code arrives later on OkHttp's background callback thread, taken from the JSON "result"
 * field.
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
import com.prirovio.alquran.bookmarkonline.AuthDeleteFolderInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class FolderDeleter {

    public void deleteFolder(final FirebaseUser firebaseUser, final int folderId, final AuthDeleteFolderInterface callback) {
        if (firebaseUser == null) {
            callback.onDeleteFolderDone(15);
            return;
        }
        FormBody.Builder body = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .add("uid", firebaseUser.getUid())
                .add("app_id", "YOUR_APP_ID")
                .add("id_online", String.valueOf(folderId));
        FormBody requestBody = body.build();

        HttpClientHolder.getClient().newCall(new Request.Builder()
                .url(ApiUrls.DELETE_FOLDER)
                .post(requestBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onDeleteFolderDone(15);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 15 stays for an unsuccessful status or missing body. 14 replaces it once a body
                // is read but is not JSON with an integer "result".
                int resultCode = 15;
                if (response.isSuccessful() && response.body() != null) {
                    String jsonData = response.body().string();
                    resultCode = 14;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        resultCode = jsonObject.getInt("result");
                    } catch (Exception ignored) {
                    }
                }
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onDeleteFolderDone(resultCode);
            }
        });

    }

}
