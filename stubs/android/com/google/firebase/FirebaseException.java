// Stand-in for Firebase's FirebaseException (com.google.firebase:firebase-common is not served):
// the base of the errors that Firebase tasks fail with.
package com.google.firebase;

import androidx.annotation.NonNull;

public class FirebaseException extends Exception {

    public FirebaseException(@NonNull String message) {
        super(message);
    }
}
