// Stand-in for Firebase Authentication: the signed-in user. Its ID token is "local-id-token:" and
// the uid, the form the stand-in server (stubs/server) accepts for that uid.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    public static final String TOKEN_PREFIX = "local-id-token:";
    private final String uid;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    FirebaseUser(String uid, String email, String displayName, Uri photoUrl) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and the token never changes, where Firebase returns a signed JWT
        // that expires.
        return Tasks.forResult(new GetTokenResult(TOKEN_PREFIX + uid));
    }
}
