package app.torlevo;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import com.google.firebase.FirebaseApp;
import javax.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

// Creates a PerfComponent from the given providers
public final class PerfComponentProvider implements Provider<PerfComponent> {
    private final Provider appProvider;
    private final Provider settingsProvider;
    private final Provider transportProvider;
    private final Provider logProvider;
    private final Provider remoteConfigProvider;
    private final Provider configProvider;
    private final Provider sessionManagerProvider;

    public PerfComponentProvider(Provider appProvider, Provider settingsProvider, Provider transportProvider,
                                 Provider logProvider, Provider remoteConfigProvider, Provider configProvider,
                                 Provider sessionManagerProvider) {
        this.appProvider = appProvider;
        this.settingsProvider = settingsProvider;
        this.transportProvider = transportProvider;
        this.logProvider = logProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.configProvider = configProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static PerfComponentProvider create(Provider appProvider, Provider settingsProvider,
                                               Provider transportProvider, Provider logProvider, Provider remoteConfigProvider,
                                               Provider configProvider, Provider sessionManagerProvider) {
        return new PerfComponentProvider(
                appProvider,
                settingsProvider,
                transportProvider,
                logProvider,
                remoteConfigProvider,
                configProvider,
                sessionManagerProvider);
    }

    public static PerfComponent createComponent(FirebaseApp app, com.google.firebase.inject.Provider settings, FirebaseInstallationsApi transport,
                                                com.google.firebase.inject.Provider log, RemoteConfigManager remoteConfigManager,
                                                com.google.firebase.perf.config.ConfigResolver config,
                                                SessionManager sessionManager) {
        return new PerfComponent(
                app,
                settings,
                transport,
                log,
                remoteConfigManager,
                config,
                sessionManager);
    }

    @Override
    public PerfComponent get() {
        return createComponent(
                (FirebaseApp) this.appProvider.get(),
                (com.google.firebase.inject.Provider) this.settingsProvider.get(),
                (FirebaseInstallationsApi) this.transportProvider.get(),
                (com.google.firebase.inject.Provider) this.logProvider.get(),
                (RemoteConfigManager) this.remoteConfigProvider.get(),
                (com.google.firebase.perf.config.ConfigResolver) this.configProvider.get(),
                (SessionManager) this.sessionManagerProvider.get());
    }
}
