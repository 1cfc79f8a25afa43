package app.torlevo;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.application.AppStateMonitor;

/**
 * Told by the app-state monitor when the app starts cold (TorleVoInitializer registers it), and
 * then starts performance monitoring: this package's copy of Firebase Performance's
 * FirebasePerformanceInitializer.
 */
public class AppStateCallback implements AppStateMonitor.AppColdStartCallback {

    @Override
    public void onAppColdStart() {
        FirebasePerformance.getInstance();
    }
}
