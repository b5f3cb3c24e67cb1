/*
 * Handles the response to the login request sent by CloudLogin and reports one integer code to
 * AuthLoginInterface. The code is 15 on network failure, unsuccessful status or missing body, 14
 * for an unparsable body, and otherwise the JSON "result" value.
 */
package cloudsync;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Call;

import com.prirovio.alquran.bookmarkonline.AuthLoginInterface;

import java.io.IOException;

import org.json.JSONObject;

class LoginCallback implements Callback {

    final CloudLogin cloudLogin;
    final AuthLoginInterface callback;

    LoginCallback(CloudLogin cloudLogin, AuthLoginInterface callback) {
        this.cloudLogin = cloudLogin;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onLoginDone(15);
        call.cancel();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        int resultCode = 15;
        if (response.isSuccessful() && response.body() != null) {
            String jsonData = response.body().string();
            resultCode = 14;
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                resultCode = jsonObject.getInt("result");
            } catch (Exception ignored) {}
        }
        // The response is closed before the callback runs, and a failure to close is only logged,
        // so the result is still reported.
        try {
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onLoginDone(resultCode);
    }

}
