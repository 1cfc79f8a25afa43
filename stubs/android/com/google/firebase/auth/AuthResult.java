// Stand-in for Firebase Authentication's AuthResult (firebase-auth is not served): the outcome of
// a successful sign-in.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    /** The user now signed in. */
    @Nullable
    public FirebaseUser getUser() {
        return user;
    }
}
