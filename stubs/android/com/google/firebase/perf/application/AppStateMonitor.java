// Stand-in for Firebase Performance's AppStateMonitor (firebase-perf is not served): watches the
// app's activities and tells the cold-start callbacks, once, when the first activity of the process
// is resumed, as the library does. Nothing else of the library's app-state tracking is kept.
package com.google.firebase.perf.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface AppColdStartCallback {
        void onAppColdStart();
    }

    private static AppStateMonitor instance;

    private final Set<AppColdStartCallback> coldStartCallbacks = new LinkedHashSet<>();
    private boolean registered = false;
    private boolean isColdStart = true;

    private AppStateMonitor() {
    }

    @NonNull
    public static synchronized AppStateMonitor getInstance() {
        if (instance == null) {
            instance = new AppStateMonitor();
        }
        return instance;
    }

    /** Starts watching the app's activities; later calls do nothing. */
    public synchronized void registerActivityLifecycleCallbacks(@NonNull Context context) {
        if (registered) {
            return;
        }
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    public void registerForAppColdStart(@NonNull AppColdStartCallback callback) {
        synchronized (coldStartCallbacks) {
            coldStartCallbacks.add(callback);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        List<AppColdStartCallback> toCall;
        synchronized (this) {
            if (!isColdStart) {
                return;
            }
            isColdStart = false;
        }
        synchronized (coldStartCallbacks) {
            toCall = new ArrayList<>(coldStartCallbacks);
        }
        for (AppColdStartCallback callback : toCall) {
            callback.onAppColdStart();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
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
