package app.torlevo;

import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

/**
 * The performance-monitoring component that PerfComponentProvider builds: this package's copy of
 * Firebase Performance's FirebasePerformance, whose constructor is not public. It takes the same
 * parts in the same order (app, remote-config provider, installations, transport provider,
 * remote-config manager, configuration, sessions). Like FirebasePerformance it hands the app's
 * context to the configuration when there is an app; without one, monitoring stays off.
 */
public class PerfComponent {

    public PerfComponent(@Nullable FirebaseApp app, Provider<?> remoteConfigProvider, FirebaseInstallationsApi installations,
                         Provider<?> transportProvider, RemoteConfigManager remoteConfigManager,
                         ConfigResolver configResolver, SessionManager sessionManager) {
        if (app != null) {
            configResolver.setApplicationContext(app.getApplicationContext());
        }
    }
}
