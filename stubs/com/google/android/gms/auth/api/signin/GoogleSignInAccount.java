// Stand-in for Google Sign-In: the device's local account. Its ID token names the account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    static final String TOKEN_PREFIX = "google-local:";
    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    /** The account an ID token of this stand-in was made for, or null. */
    public static GoogleSignInAccount fromIdToken(String idToken) {
        if (idToken == null || !idToken.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        String[] parts = idToken.substring(TOKEN_PREFIX.length()).split("\\|", 3);
        return parts.length == 3 ? new GoogleSignInAccount(parts[0], parts[1], parts[2]) : null;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        // A plain joined string, not Google's signed JWT, so an id or email containing '|' will
        // not read back through fromIdToken.
        return TOKEN_PREFIX + id + "|" + email + "|" + displayName;
    }
}
