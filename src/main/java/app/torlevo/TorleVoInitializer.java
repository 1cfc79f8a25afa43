/*
 * Sets up Firebase Performance monitoring as a side effect of construction. It hands the
 * application context to the shared config resolver, hooks the app state monitor into activity
 * lifecycle and cold-start events, starts app-start tracing only when a startup time is given, and
 * finally starts gauge collection.
 */
package app.torlevo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.FirebasePerformanceInitializer;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

import com.google.firebase.FirebaseApp;
import com.google.firebase.StartupTime;

public class TorleVoInitializer {

    public TorleVoInitializer(@NonNull FirebaseApp app, @Nullable StartupTime startupTime, @NonNull Executor executor) {
        Context context = app.getApplicationContext();
        com.google.firebase.perf.config.ConfigResolver.getInstance().setApplicationContext(context);
        com.google.firebase.perf.application.AppStateMonitor appStateMonitor = com.google.firebase.perf.application.AppStateMonitor.getInstance();
        appStateMonitor.registerActivityLifecycleCallbacks(context);
        appStateMonitor.registerForAppColdStart(new FirebasePerformanceInitializer());
        // With a null startup time, app-start tracing is skipped entirely, while the other steps
        // still run.
        if (startupTime != null) {
            AppStartTrace firebaseTrace = AppStartTrace.getInstance();
            firebaseTrace.registerActivityLifecycleCallbacks(context);
            // The background-start check runs on the supplied executor rather than on the thread
            // that builds this object.
            executor.execute(new AppStartTrace.StartFromBackgroundRunnable(firebaseTrace));
        }
        SessionManager.getInstance().initializeGaugeCollection();
    }

}
