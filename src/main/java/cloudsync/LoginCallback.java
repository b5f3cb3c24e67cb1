package cloudsync;

import G1.C_2;
import G1.f_2;

import com.prirovio.alquran.bookmarkonline.AuthLoginInterface;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Turns the login HTTP outcome into one integer for AuthLoginInterface. Both handlers report
 * exactly once.
 */
class LoginCallback implements f_2 {

    final CloudLogin cloudLogin;
    final AuthLoginInterface callback;

    LoginCallback(CloudLogin cloudLogin, AuthLoginInterface callback) {
        this.cloudLogin = cloudLogin;
        this.callback = callback;
    }

    @Override
    public void a(G1.e call, IOException e) {
        callback.onLoginDone(15);
        call.cancel();
    }

    @Override
    public void b(G1.e call, C_2 response) {
        // 15 without a usable body, 14 for a body that is not JSON or has no integer "result",
        // otherwise the server's value.
        int resultCode = 15;
        if (response.q() && response.c() != null) {
            String jsonData = response.c().h();
            resultCode = 14;
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                resultCode = jsonObject.getInt("result");
            } catch (Exception ignored) {}
            // The response is closed only when a body was read.
            try {
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback.onLoginDone(resultCode);
    }

}
