package cloudsync;

import G1.A_2;
import G1.C_2;
import G1.f_2;
import G1.s_2;

import api.ApiUrls;
import app.helpers.HttpClientHolder;
import com.prirovio.alquran.bookmarkonline.AuthRenameFolderInterface;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class FolderRenamer {

    /**
     * The callback always gets three strings: result code, the folder id as a string, then
     * newFolderName unchanged. The caller can match the result to the folder.
     */
    public void renameFolder(final FirebaseUser firebaseUser, final int folderIdOnline, final String newFolderName, final AuthRenameFolderInterface callback) {
        if (firebaseUser == null) {
            final ArrayList listDatas = new ArrayList();
            listDatas.add("15"); //resultCode
            listDatas.add(String.valueOf(folderIdOnline));
            listDatas.add(newFolderName);
            callback.onRenameFolderDone(listDatas);
            return;
        }
        // Objects.requireNonNull throws here, before the request, if the user has no email. No
        // list is reported then.
        s_2.a_2 body = new s_2.a_2()
                .a("keypost", "fromAndroidClient")
                .a("email", Objects.requireNonNull(firebaseUser.getEmail()))
                .a("uid", firebaseUser.getUid())
                .a("app_id", "YOUR_APP_ID")
                .a("id_online", String.valueOf(folderIdOnline))
                .a("foldername_new", newFolderName);
        s_2 requestBody = body.b();

        HttpClientHolder.getClient().u(new A_2.a_2()
                .k(ApiUrls.RENAME_FOLDER)
                .h(requestBody)
                .c(G1.d_2.o)
                .b()).e(new f_2() {
            @Override
            public void a(G1.e call, IOException e) {
                final ArrayList listDatas = new ArrayList();
                listDatas.add("15"); //resultCode
                listDatas.add(String.valueOf(folderIdOnline));
                listDatas.add(newFolderName);
                callback.onRenameFolderDone(listDatas);
                call.cancel();
            }

            @Override
            public void b(G1.e call, C_2 response) {
                // "14" means a body came back but had no readable "result". "15" is set when there
                // was no usable body.
                String resultCode = "14";
                if (response.q() && response.c() != null) {
                    String jsonData = response.c().h();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // The code is kept as a string, so a numeric result such as 0 reaches the
                        // callback as "0".
                        resultCode = jsonObject.getString("result");
                    } catch (Exception ignored) {}
                    try {
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    resultCode = "15";
                }
                // Built on every path through this handler, so the callback is called even when
                // parsing failed.
                final ArrayList listDatas = new ArrayList();
                listDatas.add(resultCode); //resultCode
                listDatas.add(String.valueOf(folderIdOnline));
                listDatas.add(newFolderName);
                callback.onRenameFolderDone(listDatas);
            }
        });

    }

}
