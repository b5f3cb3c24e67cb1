// Stand-in for Google Sign-In's account chooser: it answers at once with the device's local
// account, "pengguna@localhost".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    static final String EXTRA_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = new GoogleSignInAccount("local-user-1", "pengguna@localhost", "Pengguna");
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, account.getIdToken()));
        finish();
    }
}
