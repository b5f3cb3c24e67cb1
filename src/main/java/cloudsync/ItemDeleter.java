package cloudsync;

import G1.A_2;
import G1.C_2;
import G1.f_2;
import G1.s_2;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import com.prirovio.alquran.bookmarkonline.AuthDeleteItemInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class ItemDeleter {

    /**
     * Both ids go out as decimal strings, itemId as "id_online" and folderId as
     * "folder_id_online". Swapping them targets another record.
     */
    public void deleteItem(final FirebaseUser firebaseUser, final int itemId, final int folderId, final AuthDeleteItemInterface callback) {
        if (firebaseUser == null) {
            callback.onDeleteItemDone(15);
            return;
        }
        // If the user has no email, Objects.requireNonNull throws before any request, and no code
        // reaches the callback.
        s_2.a_2 body = new s_2.a_2()
                .a("keypost", "fromAndroidClient")
                .a("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .a("uid", firebaseUser.getUid())
                .a("app_id", "YOUR_APP_ID")
                .a("id_online", String.valueOf(itemId))
                .a("folder_id_online", String.valueOf(folderId));
        s_2 requestBody = body.b();

        HttpClientHolder.getClient().u(new A_2.a_2()
                .k(ApiUrls.DELETE_ITEM)
                .h(requestBody)
                .c(G1.d_2.o)
                .b()).e(new f_2() {
            @Override
            public void a(G1.e call, IOException e) {
                callback.onDeleteItemDone(15);
                call.cancel();
            }

            @Override
            public void b(G1.e call, C_2 response) {
                // A body that is not JSON, or has no integer "result", is reported as 14. No
                // usable body leaves 15.
                int resultCode = 15;
                if (response.q() && response.c() != null) {
                    String jsonData = response.c().h();
                    resultCode = 14;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        resultCode = jsonObject.getInt("result");
                    } catch (Exception ignored) {
                    }
                    // Closing happens only after a body was read.
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onDeleteItemDone(resultCode);
            }
        });

    }

}
