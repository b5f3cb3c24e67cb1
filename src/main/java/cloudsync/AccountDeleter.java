/*
 * Asks the server to delete the signed-in user's account by posting the user's email and uid as a
 * form, then reports one integer code to AuthDeleteAccountInterface. A missing context or user is
 * answered at once with 15. Otherwise the answer arrives later on OkHttp's background callback
 * thread, with the code taken from the JSON "result" field.
 */
package cloudsync;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Call;
import okhttp3.CacheControl;

import android.content.Context;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import com.prirovio.alquran.bookmarkonline.AuthDeleteAccountInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class AccountDeleter {

    public void deleteAccount(Context context, FirebaseUser firebaseUser, AuthDeleteAccountInterface callback) {
        if (context == null || firebaseUser == null) {
            callback.onDeleteAccountDone(15);
            return;
        }

        FormBody.Builder body = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .add("uid", firebaseUser.getUid())
                .add("app_id", "YOUR_APP_ID");
        FormBody requestBody = body.build();

        HttpClientHolder.getClient().newCall(new Request.Builder()
                .url(ApiUrls.DELETE_ACCOUNT)
                .post(requestBody)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onDeleteAccountDone(15);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int resultCode = 15;
                // The code is chosen like this: an unsuccessful status or no body gives 15, and a
                // body that is not JSON or lacks an integer "result" gives 14. Otherwise the
                // server's value is used, e.g. {"result":0} reports 0.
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
                callback.onDeleteAccountDone(resultCode);
            }
        });

    }

}
