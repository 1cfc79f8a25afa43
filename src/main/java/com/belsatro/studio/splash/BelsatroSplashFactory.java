package com.belsatro.studio.splash;

/**
 * Makes the app's own splash screen. The application hands one to
 * BelsatroStudioApplication.setSplashFactory; SplashActivity asks it for a fragment when it is
 * created (and again after a configuration change). Without a factory, or when it gives null,
 * SplashActivity shows BelsatroBackupSplashScreenFragment once the app data has loaded.
 */
public interface BelsatroSplashFactory {

    /**
     * @return a new splash fragment on each call, or null to use the backup splash screen
     */
    AbstractSplashFragment makeSplashFragment();
}
