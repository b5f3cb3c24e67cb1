package cloudsync;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;
import okhttp3.CacheControl;

import com.prirovio.alquran.bookmarkonline.AuthLoginInterface;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import api.ApiUrls;
import app.helpers.HttpClientHolder;

import java.util.Objects;

public class CloudLogin {

    /**
     * The form body is built up front. A user with no display name is reported as 15, and one with
     * no email makes Objects.requireNonNull throw before any token request.
     */
    public void login(final FirebaseUser firebaseUser, final AuthLoginInterface callback) {
        if (firebaseUser == null || firebaseUser.getDisplayName() == null) {
            callback.onLoginDone(15);
            return;
        }
        FormBody.Builder body = new FormBody.Builder()
                .add("keypost", "fromAndroidClient")
                .add("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .add("name", Objects.requireNonNull(firebaseUser.getDisplayName()))
                .add("uid", firebaseUser.getUid())
                .add("app_id", "YOUR_APP_ID");
        FormBody requestBody = body.build();

        // Passing true forces a fresh ID token. The completion listener checks isSuccessful
        // itself, so it handles both outcomes and reports once.
        firebaseUser.getIdToken(true)
                .addOnCompleteListener(task -> sendLoginRequest(requestBody, callback, task));
    }

    /**
     * Runs on token completion. Only a successful task leads to a network call; any other outcome
     * reports 15.
     */
    private void sendLoginRequest(final RequestBody requestBody,
                                  final AuthLoginInterface callback,
                                  final Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            GetTokenResult result = task.getResult();
            String idToken = result.getToken();
            HttpClientHolder.getClient()
                    .newCall(new Request.Builder()
                            .url(ApiUrls.LOGIN)
                            .addHeader("Authorization", "Bearer " + idToken)
                            .post(requestBody)
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build())
                    .enqueue(new LoginCallback(this, callback));
        } else {
            callback.onLoginDone(15);
        }
    }

}
