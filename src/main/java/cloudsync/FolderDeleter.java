package cloudsync;

import G1.A_2;
import G1.C_2;
import G1.f_2;
import G1.s_2;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import com.prirovio.alquran.bookmarkonline.AuthDeleteFolderInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class FolderDeleter {

    /**
     * folderId is sent as its decimal string, so 7 becomes "7". The callback must be non-null,
     * because the early exit uses it.
     */
    public void deleteFolder(final FirebaseUser firebaseUser, final int folderId, final AuthDeleteFolderInterface callback) {
        if (firebaseUser == null) {
            callback.onDeleteFolderDone(15);
            return;
        }
        // A user without an email makes Objects.requireNonNull throw here, before the request. No
        // result code is reported in that case.
        s_2.a_2 body = new s_2.a_2()
                .a("keypost", "fromAndroidClient")
                .a("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .a("uid", firebaseUser.getUid())
                .a("app_id", "YOUR_APP_ID")
                .a("id_online", String.valueOf(folderId));
        s_2 requestBody = body.b();

        HttpClientHolder.getClient().u(new A_2.a_2()
                .k(ApiUrls.DELETE_FOLDER)
                .h(requestBody)
                .c(G1.d_2.o)
                .b()).e(new f_2() {
            @Override
            public void a(G1.e call, IOException e) {
                callback.onDeleteFolderDone(15);
                call.cancel();
            }

            @Override
            public void b(G1.e call, C_2 response) {
                // 15 when the check fails, 14 when a body was read but not parsed, and otherwise
                // the server's integer "result".
                int resultCode = 15;
                if (response.q() && response.c() != null) {
                    String jsonData = response.c().h();
                    resultCode = 14;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        resultCode = jsonObject.getInt("result");
                    } catch (Exception ignored) {
                    }
                    // Closed only when a body was read. The other path leaves the response as is.
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onDeleteFolderDone(resultCode);
            }
        });

    }

}
