// Stand-in for Firebase Performance's FirebasePerformance (firebase-perf is not served): the
// single Performance instance, made on first use. It records and sends nothing.
package com.google.firebase.perf;

import androidx.annotation.NonNull;

public class FirebasePerformance {

    private static FirebasePerformance instance;

    private FirebasePerformance() {
    }

    @NonNull
    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }
}
