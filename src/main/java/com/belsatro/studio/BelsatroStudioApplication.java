package com.belsatro.studio;

import android.app.Application;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.campaign.BelsatroStudioCampaignModule;
import com.belsatro.studio.content.BelsatroStudioContentFactory;
import com.belsatro.studio.shop.BelsatroShopManager;
import com.belsatro.studio.splash.BelsatroSplashFactory;
import com.google.firebase.FirebaseApp;

/**
 * The studio application: sets up Firebase's default app, the SDK (settings and database), the
 * studio's content types, the shop manager on Google Play Billing and the campaign module, and
 * keeps the splash factory that SplashActivity asks for the app's splash screen. The app's own Application extends it and
 * replaces factories after calling super.onCreate().
 */
public class BelsatroStudioApplication extends Application {

    @Nullable
    private BelsatroSplashFactory splashFactory;

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase's default app first: the Firebase services (database, auth, messaging) belong
        // to it. The database connection itself is opened by the app (FirebaseDatabaseHelper.init).
        FirebaseApp.initializeApp(this);
        BelsatroSDK.init(this);

        // Opens belsatro://studio/profile and the update prompt; an app factory that extends
        // BelsatroStudioContentFactory keeps both.
        BelsatroSettings.factory().setContentFactory(new BelsatroStudioContentFactory());

        BelsatroSettings.config().setShopManager(new BelsatroShopManager(this));
        BelsatroSettings.config().setCampaignModule(new BelsatroStudioCampaignModule());
    }

    /**
     * The factory of the app's splash screen, or null when SplashActivity should use its backup
     * splash screen.
     */
    @Nullable
    public BelsatroSplashFactory getSplashFactory() {
        return splashFactory;
    }

    public void setSplashFactory(@Nullable BelsatroSplashFactory splashFactory) {
        this.splashFactory = splashFactory;
    }
}
