// Stand-in for Firebase Authentication's GetTokenResult (firebase-auth is not served): a user's ID
// token, as FirebaseUser.getIdToken gives it.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    /** The ID token: a JWT naming the user (see FirebaseUser). */
    @Nullable
    public String getToken() {
        return token;
    }
}
