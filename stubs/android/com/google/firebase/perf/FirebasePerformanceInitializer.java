// Stand-in for Firebase Performance's FirebasePerformanceInitializer (firebase-perf is not served):
// on the app's cold start it makes the FirebasePerformance instance, as the library does.
package com.google.firebase.perf;

import com.google.firebase.perf.application.AppStateMonitor;

public class FirebasePerformanceInitializer implements AppStateMonitor.AppColdStartCallback {

    public FirebasePerformanceInitializer() {
    }

    @Override
    public void onAppColdStart() {
        FirebasePerformance.getInstance();
    }
}
