package app.torlevo;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import appcore.AppInstance;
import deps.Dependency;
import inject.InstanceProvider;
import transport.TransportApi;

// Creates a PerfComponent from the given providers
public final class PerfComponentProvider implements InstanceProvider {
    private final InstanceProvider appProvider;
    private final InstanceProvider settingsProvider;
    private final InstanceProvider transportProvider;
    private final InstanceProvider logProvider;
    private final InstanceProvider remoteConfigProvider;
    private final InstanceProvider configProvider;
    private final InstanceProvider sessionManagerProvider;

    public PerfComponentProvider(InstanceProvider appProvider, InstanceProvider settingsProvider, InstanceProvider transportProvider,
                                 InstanceProvider logProvider, InstanceProvider remoteConfigProvider, InstanceProvider configProvider,
                                 InstanceProvider sessionManagerProvider) {
        this.appProvider = appProvider;
        this.settingsProvider = settingsProvider;
        this.transportProvider = transportProvider;
        this.logProvider = logProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.configProvider = configProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static PerfComponentProvider create(InstanceProvider appProvider, InstanceProvider settingsProvider,
                                               InstanceProvider transportProvider, InstanceProvider logProvider, InstanceProvider remoteConfigProvider,
                                               InstanceProvider configProvider, InstanceProvider sessionManagerProvider) {
        return new PerfComponentProvider(
                appProvider,
                settingsProvider,
                transportProvider,
                logProvider,
                remoteConfigProvider,
                configProvider,
                sessionManagerProvider);
    }

    public static PerfComponent createComponent(AppInstance app, Dependency settings, TransportApi transport,
                                                Dependency log, RemoteConfigManager remoteConfigManager,
                                                com.google.firebase.perf.config.a_2 config,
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
                (AppInstance) this.appProvider.get(),
                (Dependency) this.settingsProvider.get(),
                (TransportApi) this.transportProvider.get(),
                (Dependency) this.logProvider.get(),
                (RemoteConfigManager) this.remoteConfigProvider.get(),
                (com.google.firebase.perf.config.a_2) this.configProvider.get(),
                (SessionManager) this.sessionManagerProvider.get());
    }
}
