// Stand-in for Firebase Authentication's FirebaseAuthException (firebase-auth is not served): why a
// sign-in task failed, with Firebase's error code (e.g. ERROR_WRONG_PASSWORD).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    @NonNull
    public String getErrorCode() {
        return errorCode;
    }
}
