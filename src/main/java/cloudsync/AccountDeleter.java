package cloudsync;

import G1.A_2;
import G1.C_2;
import G1.f_2;
import G1.s_2;

import android.content.Context;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import com.prirovio.alquran.bookmarkonline.AuthDeleteAccountInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class AccountDeleter {

    /**
     * The callback must not be null, because even the early exit reports 15 through it. The
     * context is only null-checked.
     */
    public void deleteAccount(Context context, FirebaseUser firebaseUser, AuthDeleteAccountInterface callback) {
        if (context == null || firebaseUser == null) {
            callback.onDeleteAccountDone(15);
            return;
        }

        // Objects.requireNonNull throws a NullPointerException here, before any request is made,
        // if the user has no email. The callback is then never called.
        s_2.a_2 body = new s_2.a_2()
                .a("keypost", "fromAndroidClient")
                .a("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .a("uid", firebaseUser.getUid())
                .a("app_id", "YOUR_APP_ID");
        s_2 requestBody = body.b();

        HttpClientHolder.getClient().u(new A_2.a_2()
                .k(ApiUrls.DELETE_ACCOUNT)
                .h(requestBody)
                .c(G1.d_2.o)
                .b()).e(new f_2() {
            @Override
            public void a(G1.e call, IOException e) {
                callback.onDeleteAccountDone(15);
                call.cancel();
            }

            @Override
            public void b(G1.e call, C_2 response) {
                // The code stays 15 if the check below fails. Once a body is read it becomes 14,
                // and only a parsed integer "result" replaces that.
                int resultCode = 15;
                if (response.q() && response.c() != null) {
                    String jsonData = response.c().h();
                    resultCode = 14;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        resultCode = jsonObject.getInt("result");
                    } catch (Exception ignored) {
                    }
                    // The response is closed only on this branch. The outer path skips it.
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onDeleteAccountDone(resultCode);
            }
        });

    }

}
