/*
 * Shows the current Firebase user's name and e-mail and offers sign-out and account deletion.
 * onCreate closes the screen when nobody is signed in. Deletion asks for confirmation and hands
 * the user to AccountDeleter. A result of 1 shows a success toast and signs out; any other result
 * shows an error toast.
 */
package com.prirovio.alquran;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import cloudsync.AccountDeleter;

/**
 * The signed-in account of the bookmark sync: its name and e-mail, signing out, and deleting the
 * account with its bookmarks on the sync server.
 */
public class ActivityAccountDetail extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showScreen comes before the user check and the findViewById calls, because it sets the
        // layout they look up.
        showScreen(R.layout.activity_account_detail);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.account_name)).setText(user.getDisplayName());
        ((TextView) findViewById(R.id.account_email)).setText(user.getEmail());
        findViewById(R.id.account_sign_out).setOnClickListener(v -> signOut());
        findViewById(R.id.account_delete).setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_account_confirm)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteAccount(user))
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    private void signOut() {
        FirebaseAuth.getInstance().signOut();
        // Clears both the Firebase session and the Google Sign-In client's account, then closes
        // the screen.
        GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()).signOut();
        finish();
    }

    private void deleteAccount(FirebaseUser user) {
        // The result is handled inside runOnUiThread because toasts and finish belong on the main
        // thread, whichever thread AccountDeleter calls back on.
        new AccountDeleter().deleteAccount(this, user, result -> runOnUiThread(() -> {
            if (result == 1) {
                App.showToast(this, getString(R.string.account_deleted));
                signOut();
            } else {
                App.showToast(this, getString(R.string.response_error_00));
            }
        }));
    }
}
