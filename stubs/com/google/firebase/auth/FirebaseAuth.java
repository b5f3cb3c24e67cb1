// Stand-in for Firebase Authentication: signing in with a Google credential from the sign-in
// stand-in makes its local account the current user; signOut clears it.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /**
     * Kept in memory only, so a new process starts signed out, where Firebase keeps the user
     * across restarts.
     */
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIdToken(credential.idToken);
        if (account == null) {
            return Tasks.forException(new IllegalArgumentException("unknown ID token"));
        }
        currentUser = new FirebaseUser(account.getId(), account.getEmail(), account.getDisplayName(), null);
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }
}
