// Stand-in for Firebase Performance's AppStartTrace (firebase-perf is not served): measures the
// app start, from the process start to the first activity's onResume, and logs it (Firebase would
// send it to its servers). A start with no activity yet when StartFromBackgroundRunnable runs (the
// process was started for a service or a broadcast) is not measured, as in the library.
package com.google.firebase.perf.metrics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AppStartTrace implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "FirebasePerformance";

    /** Posted when the process starts: marks a start without a foreground activity. */
    public static class StartFromBackgroundRunnable implements Runnable {

        private final AppStartTrace trace;

        public StartFromBackgroundRunnable(@NonNull AppStartTrace trace) {
            this.trace = trace;
        }

        @Override
        public void run() {
            synchronized (trace) {
                if (!trace.activityCreated) {
                    trace.isStartedFromBackground = true;
                }
            }
        }
    }

    private static AppStartTrace instance;

    @Nullable
    private Application application;
    private boolean activityCreated = false;
    private boolean isStartedFromBackground = false;

    private AppStartTrace() {
    }

    @NonNull
    public static synchronized AppStartTrace getInstance() {
        if (instance == null) {
            instance = new AppStartTrace();
        }
        return instance;
    }

    /** Starts watching for the first activity; later calls do nothing. */
    public synchronized void registerActivityLifecycleCallbacks(@NonNull Context context) {
        if (application != null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            application = (Application) app;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public synchronized void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        activityCreated = true;
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        if (application == null) {
            return;
        }
        // One trace per process: stop watching after the first resume.
        application.unregisterActivityLifecycleCallbacks(this);
        if (!isStartedFromBackground) {
            long startMillis = SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
            Log.i(TAG, "App start: " + startMillis + " ms to " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
