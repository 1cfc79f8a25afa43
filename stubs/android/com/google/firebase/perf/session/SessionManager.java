// Stand-in for Firebase Performance's SessionManager (firebase-perf is not served): the owner of
// the performance session. Nothing is measured or sent here, so gauge collection starts nothing.
package com.google.firebase.perf.session;

import androidx.annotation.NonNull;

public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    private SessionManager() {
    }

    @NonNull
    public static SessionManager getInstance() {
        return instance;
    }

    /** Firebase starts CPU and memory gauges here; this stand-in collects none. */
    public void initializeGaugeCollection() {
    }
}
