package cloudsync;

import G1.A_2;
import G1.B_2;
import G1.s_2;

import com.prirovio.alquran.bookmarkonline.AuthLoginInterface;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import api.ApiUrls;
import app.helpers.HttpClientHolder;

import java.util.Objects;

public class CloudLogin {

    /**
     * The form body is built up front. The user needs both an email and a display name, or
     * Objects.requireNonNull throws before any token request.
     */
    public void login(final FirebaseUser firebaseUser, final AuthLoginInterface callback) {
        if (firebaseUser == null) {
            callback.onLoginDone(15);
            return;
        }
        s_2.a_2 body = new s_2.a_2()
                .a("keypost", "fromAndroidClient")
                .a("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .a("name", Objects.requireNonNull(firebaseUser.getDisplayName()))
                .a("uid", firebaseUser.getUid())
                .a("app_id", "YOUR_APP_ID");
        s_2 requestBody = body.b();

        // Passing true forces a fresh ID token. The completion listener checks isSuccessful
        // itself, so it handles both outcomes.
        firebaseUser.getIdToken(true)
                .addOnCompleteListener(task -> sendLoginRequest(requestBody, callback, task))
                .addOnFailureListener(e -> onIdTokenFailed(callback, e));
    }

    /**
     * Runs on token completion. Only a successful task leads to a network call; any other outcome
     * reports 15.
     */
    private void sendLoginRequest(final B_2 requestBody,
                                  final AuthLoginInterface callback,
                                  final Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            GetTokenResult result = task.getResult();
            String idToken = result.getToken();
            HttpClientHolder.getClient()
                    .u(new A_2.a_2()
                            .k(ApiUrls.LOGIN)
                            .a("Authorization", "Bearer " + idToken)
                            .h(requestBody)
                            .c(G1.d_2.o)
                            .b())
                    .e(new LoginCallback(this, callback));
        } else {
            callback.onLoginDone(15);
        }
    }

    private static void onIdTokenFailed(AuthLoginInterface callback, Exception e) {
        callback.onLoginDone(15);
    }

}
