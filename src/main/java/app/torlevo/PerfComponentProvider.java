/*
 * Builds PerfComponent instances on demand from seven javax.inject providers, one for each
 * constructor argument. get pulls a value from every stored provider, casts it to the type
 * createComponent expects, and passes all seven in a fixed order to the PerfComponent constructor.
 * Nothing is cached, so each get call invokes every provider again and returns a new component.
 */
package app.torlevo;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import com.google.firebase.FirebaseApp;
import javax.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

// Creates a PerfComponent from the given providers
public final class PerfComponentProvider implements Provider<PerfComponent> {
    /**
     * The providers are raw types, so their element types are not checked at compile time. A
     * provider that yields the wrong type only fails, with a ClassCastException, when get runs.
     */
    private final Provider appProvider;
    private final Provider remoteConfigProvider;
    private final Provider installationsProvider;
    private final Provider transportProvider;
    private final Provider remoteConfigManagerProvider;
    private final Provider configResolverProvider;
    private final Provider sessionManagerProvider;

    /**
     * Stores the providers without calling them or checking them for null. A null provider only
     * shows up later, as a NullPointerException inside get.
     */
    public PerfComponentProvider(Provider appProvider, Provider remoteConfigProvider, Provider installationsProvider,
                                 Provider transportProvider, Provider remoteConfigManagerProvider, Provider configResolverProvider,
                                 Provider sessionManagerProvider) {
        this.appProvider = appProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.installationsProvider = installationsProvider;
        this.transportProvider = transportProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.configResolverProvider = configResolverProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    /**
     * Static factory that does the same as the constructor. Arguments are matched by position, so
     * swapping two providers of different types only fails at the casts in get.
     */
    public static PerfComponentProvider create(Provider appProvider, Provider remoteConfigProvider,
                                               Provider installationsProvider, Provider transportProvider, Provider remoteConfigManagerProvider,
                                               Provider configResolverProvider, Provider sessionManagerProvider) {
        return new PerfComponentProvider(
                appProvider,
                remoteConfigProvider,
                installationsProvider,
                transportProvider,
                remoteConfigManagerProvider,
                configResolverProvider,
                sessionManagerProvider);
    }

    /**
     * Passes the resolved dependencies straight to the PerfComponent constructor in this order:
     * app, remote config provider, installations, transport provider, remote config manager,
     * config resolver, session manager.
     */
    public static PerfComponent createComponent(FirebaseApp app, com.google.firebase.inject.Provider remoteConfigProvider, FirebaseInstallationsApi installations,
                                                com.google.firebase.inject.Provider transportProvider, RemoteConfigManager remoteConfigManager,
                                                com.google.firebase.perf.config.ConfigResolver configResolver,
                                                SessionManager sessionManager) {
        return new PerfComponent(
                app,
                remoteConfigProvider,
                installations,
                transportProvider,
                remoteConfigManager,
                configResolver,
                sessionManager);
    }

    /**
     * The remote config and transport values are Firebase Provider objects themselves. They are
     * passed on as providers, not resolved into the objects they supply.
     */
    @Override
    public PerfComponent get() {
        return createComponent(
                (FirebaseApp) this.appProvider.get(),
                (com.google.firebase.inject.Provider) this.remoteConfigProvider.get(),
                (FirebaseInstallationsApi) this.installationsProvider.get(),
                (com.google.firebase.inject.Provider) this.transportProvider.get(),
                (RemoteConfigManager) this.remoteConfigManagerProvider.get(),
                (com.google.firebase.perf.config.ConfigResolver) this.configResolverProvider.get(),
                (SessionManager) this.sessionManagerProvider.get());
    }
}
