// Stand-in for Firebase Realtime Database's DatabaseError, keeping data in memory (see
// FirebaseDatabase). The in-memory database never cancels a listener, so it makes no errors.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
