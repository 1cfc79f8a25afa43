package app.torlevo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

import appcore.AppInstance;
import appcore.StartupMarker;

public class TorleVoInitializer {

    public TorleVoInitializer(@NonNull AppInstance app, @Nullable StartupMarker firebasePerformance, @NonNull Executor executor) {
        Context context = app.getApplicationContext();
        com.google.firebase.perf.config.a_2.g().O(context);
        com.google.firebase.perf.application.a_2 appStateMonitor = com.google.firebase.perf.application.a_2.b();
        appStateMonitor.i(context);
        appStateMonitor.j(new AppStateCallback());
        if (firebasePerformance != null) {
            AppStartTrace firebaseTrace = AppStartTrace.k();
            firebaseTrace.t(context);
            executor.execute(new AppStartTrace.c_2(firebaseTrace));
        }
        SessionManager.getInstance().initializeGaugeCollection();
    }

}
