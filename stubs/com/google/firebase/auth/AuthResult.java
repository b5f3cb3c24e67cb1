// Stand-in for Firebase Authentication.
package com.google.firebase.auth;

/**
 * Has no getUser here, unlike Firebase's AuthResult.
 */
public class AuthResult {
}
