/*
 * Runs the app's launch screen, which waits on a set of startup tasks before handing off to the
 * first real screen. Each task is a FutureTask that is never executed by a thread pool: run()
 * marks it finished successfully and cancel(true) marks it finished but skipped. Tasks are stored
 * in a shared map, and every callback that finishes one calls scheduleSplashReady, which re-arms a
 * single delayed check. When that check sees that no task is still pending, it logs the app-open
 * event and builds the activity stack for navigation. A 20-second fallback timer navigates anyway
 * unless a consent form is still open.
 */
package com.belsatro.studio.splash;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.link.FetchLinkData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.android.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BelsatroBaseActivity {

    /**
     * Delay in milliseconds between the last task finishing and the readiness check. It is also
     * used whenever the splash fragment reports a duration of zero or less.
     */
    static final long DEFAULT_SPLASH_DURATION = 600L;

    // Splash tasks
    private static final String CONSENT_TASK = "consent";

    /**
     * Startup tasks keyed by name, so adding a second task with the same name replaces the first.
     * Access is synchronized because tasks are added from asynchronous callbacks.
     */
    private final Map<String, Future<Boolean>> tasks = new HashMap<>();
    // End Splash tasks.
    private boolean isLoginRequiredAtStartup;
    /**
     * Built only when Google Play reports an update and the policy is suggested or forced. It is
     * pushed on top of the navigation stack, so the update screen opens first.
     */
    private Intent updateIntent;
    /**
     * Resolved deep link target. It is used by openDefaultNavScreen only when the launch extras
     * gave no internal url.
     */
    private OnBelsatroContentClick deepLinkClick;
    private ConsentSettingsData consentData;
    /**
     * Shared between handleStartConsentCheck, which creates it, and the consent result callback,
     * which finishes or cancels it.
     */
    private FutureTask<Boolean> consentTask;
    /**
     * Refreshed from the splash fragment after app data loads; until then the default applies.
     */
    private long splashDuration = DEFAULT_SPLASH_DURATION;
    private AbstractSplashFragment splashFragment;
    /**
     * Registered in onCreate, so both stay null if anything tries to launch them before the
     * activity is created.
     */
    private ActivityResultLauncher<Intent> consentResultListener, studioProfileLauncher;

    /**
     * Posted 20 seconds after onCreate so that a stuck task cannot hold the splash forever. A
     * consent task that is still open blocks even this fallback, because navigating would drop the
     * user's pending answer.
     */
    private final Runnable skipTasksCompletedCheck = () -> {

        // skip check for this task, see #handleStartConsentCheck
        final Future<Boolean> consentTaskTmp = tasks.get(CONSENT_TASK);
        if (consentTaskTmp != null && !consentTaskTmp.isDone() && !consentTaskTmp.isCancelled()) {
            return;
        }

        if (!isAllTasksCompleted()) {
            w("not all tasks completed, proceeding to skip");
        }
        openDefaultNavScreen();
    };

    /**
     * Sent only from onSplashReady, so it is skipped when the 20-second fallback forces
     * navigation.
     */
    private void analyticAppOpen() {
        BelsatroAnalytic.event("app")
                .setAction("open")
                .addData("key", BelsatroSDK.getAppKey())
                .log();
    }

    /**
     * Resolves the app update check into updateIntent. The returned task always finishes, either
     * cancelled when no policy is set or run after Play's answer or failure, so the update check
     * can never block the splash.
     */
    private Future<Boolean> checkForAnUpdate(final BelsatroUpdatePolicy updatePolicy) {
        // The callable only supplies the TRUE result; completion is triggered by calling run() or
        // cancel() directly.
        final FutureTask<Boolean> task = new FutureTask<>(() -> Boolean.TRUE);

        if (updatePolicy == null) {
            task.cancel(true);
            scheduleSplashReady();
            return task;
        }

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory
                .create(getApplicationContext());

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // An update that is available but whose policy is anything other than suggested or forced
        // leaves updateIntent null, and the task still completes.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                final String policy = updatePolicy.getPolicy();
                if ("suggested".equals(policy) || "forced".equals(policy)) {
                    updateIntent = new OnBelsatroContentClick()
                            .setData(updatePolicy)
                            .makeBelsatroContentIntent(this);
                }
            }
            task.run();
            scheduleSplashReady();
        });

        // some failure on getting information abort update suggestion
        appUpdateInfoTask.addOnFailureListener(e -> {
            w(e, "App update check fail");
            task.run();
            scheduleSplashReady();
        });

        return task;
    }

    /**
     * Returns null when the application is not a BelsatroStudioApplication or provides no factory.
     * The caller then shows a backup fragment once app data arrives.
     */
    private AbstractSplashFragment getSplashFactoryFragment() {
        final Context appContext = getApplicationContext();
        if (appContext instanceof BelsatroStudioApplication) {
            final BelsatroSplashFactory fillFactory = ((BelsatroStudioApplication) appContext).getSplashFactory();
            if (fillFactory != null) {
                return fillFactory.makeSplashFragment();
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private Future<Boolean> handleDynamicLink() {
        final FutureTask<Boolean> task = new FutureTask<>(() -> Boolean.TRUE);

        // Initial check
        final Uri intentData = getIntent().getData();
        // A normal launch with no data cancels the task at once, so it counts as finished without
        // a deep link.
        if (intentData == null) {
            // no deep link
            onLinkFail(task);
            return task;
        }
        final String intentLink = intentData.toString();

        final String domain = BelsatroSettings.getString(R.string.firebase_dynamic_link_host);
        // An empty host setting disables the Firebase route, because any link would otherwise
        // match.
        final boolean validDomain = !CTextUtils.isEmpty(domain) && intentLink.contains(domain);
        d("DeepLink: %s", intentLink);

        if (validDomain) {
            // The complete listener guards the case where success delivers no link, since then
            // neither the success nor the failure handler finishes the task. Its delayed check
            // cancels the task if it is still pending.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnCompleteListener(taskQ -> onLinkComplete(task))
                    .addOnSuccessListener(pendingDynamicLinkData -> {
                        if (pendingDynamicLinkData != null && pendingDynamicLinkData.getLink() != null) {
                            onLinkSuccess(pendingDynamicLinkData.getLink().toString(), task);
                        }
                    })
                    .addOnFailureListener(e -> onLinkFail(task))
                    .addOnCanceledListener(() -> onLinkFail(task));

        } else {
            // Check url
            final String urlKey = BelsatroUtil.link(intentLink).getKey();
            // The link is parsed twice; both the type and the key must be non-empty to skip the
            // network lookup.
            if (!CTextUtils.isEmpty(BelsatroUtil.link(intentLink).getType())
                    && !CTextUtils.isEmpty(urlKey)) {
                onLinkSuccess(intentLink, task);

            } else {
                // Execute http request
                if (!CTextUtils.isEmpty(intentLink)) {
                    final FetchLinkData fetchLinkData = new FetchLinkData(intentLink);
                    fetchLinkData.setOnAfterRequestListener(success -> {
                        if (success) {
                            onLinkSuccess(fetchLinkData.getDeepLinkUrl(), task);
                        } else {
                            onLinkFail(task);
                        }
                    });
                    fetchLinkData.runRequest();

                } else {
                    // Reached only for an empty link string. It completes the task, but
                    // clickFromUrl is then given an empty url.
                    onLinkSuccess(intentLink, task);
                }
            }
        }
        return task;
    }

    /**
     * Cancelled tasks count as finished, so a skipped task does not block the splash. For example,
     * tasks in the states done, cancelled and pending give false; once the pending one is
     * cancelled, the result is true. Null entries are logged and ignored.
     */
    private boolean isAllTasksCompleted() {
        boolean splashTasksReady = true;
        synchronized (tasks) {
            for (String k : tasks.keySet()) {
                final Future<Boolean> task = tasks.get(k);

                if (task == null) {
                    w("task[%s] is null", k);
                    continue;
                }

                if (!task.isDone()) {
                    splashTasksReady = false;
                    d("task[%s] not done", k);
                    continue;
                }
                if (task.isCancelled()) {
                    w("task[%s] is canceled", k);
                    continue;
                }

                i("task[%s] is done", k);
            }
        }
        return splashTasksReady;
    }

    // Start Splash Tasks

    private Future<Boolean> loadAppData() {
        d("loadAppData()");
        final FutureTask<Boolean> task = new FutureTask<>(() -> Boolean.TRUE);
        // The offline seed always chains into the online load, so the same task is finished only
        // by onAppSetupCompleted.
        loadOfflineAppData(task);
        return task;
    }

    private void loadOfflineAppData(final FutureTask<Boolean> task) {
        // A null resource id means no bundled app data is configured, and only the online fetch
        // runs.
        final Integer resourceId = BelsatroSettings.start().getOfflineAppDataResource();
        if (resourceId == null) {
            loadOnlineAppData(task);
            return;
        }

        // Runs on a worker thread because it parses JSON and writes to Realm synchronously.
        BelsatroWorkService.execute(() -> {
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            JsonReader jsonReader = null;
            try {
                final Gson gson = BelsatroRealm.getGsonParser();
                inputStream = getResources().openRawResource(resourceId);
                inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                jsonReader = new JsonReader(inputStreamReader);
                final BelsatroAppData appData = gson.fromJson(jsonReader, BelsatroAppData.class);
                // Bundled data is saved only when its key equals the SDK app key, so data packaged
                // for another app is never stored.
                if (appData != null && BelsatroSDK.getAppKey().equals(appData.getKey())) {
                    // save Offline App data
                    BelsatroRealmHelper.transaction(realm -> realm.copyToRealmOrUpdate(appData))
                            .onAfterTransaction(success -> d("Offline app data loading success[%s]", success))
                            .runTransactionSync();

                } else if (appData != null) {
                    w("Offline app data does not match app key");
                }

            } catch (Exception ex) {
                w(ex, "Error loading offline app data");

            } finally {
                // Streams are closed even when parsing throws. Errors only log, and the online
                // load below still runs.
                BelsatroUtil.file().close(inputStream, inputStreamReader, jsonReader);
            }

            loadOnlineAppData(task);
        });
    }

    private void loadOnlineAppData(final FutureTask<Boolean> task) {
        // An update interval of one day lets the SDK serve stored data. That includes the offline
        // seed saved above, so onData may fire without a network round trip.
        BelsatroSDK.getBelsatroAppData(BelsatroSettings.start().getAltStartingApp())
                .setUpdateInterval(TimeUnit.DAYS.toMillis(1))
                .onData(appData -> {
                    d("App data fetched!");
                    onAppSetupCompleted(task);

                    BelsatroAnalyticService.updateAnalyticConsent();
                })
                .load();
    }

    // App data companion
    private void onAppSetupCompleted(final FutureTask<Boolean> task) {
        // The Realm object is copied out so it can be used in onResult after the read transaction
        // closes.
        BelsatroRealmHelper.read(realm -> {
            final BelsatroAppData appData = BelsatroAppData.getAppData(realm, BelsatroSettings.start().getAltStartingApp());
            return appData != null ? realm.copyFromRealm(appData) : appData;
        }).onResult(appData -> {
            if (appData == null) {
                e("App data is null");
                // Missing app data cancels rather than fails, so navigation still proceeds with
                // defaults.
                task.cancel(true);
                return;
            }

            // Consent check
            this.consentData = appData.getConsent();
            // The fragment may postpone the consent form by taking this runnable. If it declines,
            // the form is checked at once. With no factory fragment here the form is also checked
            // at once, because the backup fragment is created further down.
            final Runnable consentRunnable = () -> {
                if (this.consentData != null) {
                    addSplashTask(handleStartConsentCheck(consentData.getStartConsent()), CONSENT_TASK);
                }
            };
            if (this.consentData != null) {
                if (splashFragment == null || !splashFragment.handleConsentTask(consentRunnable)) {
                    consentRunnable.run();
                }
            }
            // App update companion
            final BelsatroUpdatePolicy updatePolicy = appData.getUpdatePolicy();
            // Registered while the load task is still pending, so the splash cannot end before the
            // update check is tracked.
            addSplashTask(checkForAnUpdate(updatePolicy), "Check for an app update on Google Play");

            // set app fallback screen key
            BelsatroSettings.config().setFallbackScreenKey(appData.getFallbackScreen());

            // onAppDataLoaded
            final BelsatroSplashData splashData = appData.getSplash();
            // The backup fragment is created only here, after any consent handling, and only when
            // no factory fragment exists.
            if (splashFragment == null) {
                splashFragment = new BelsatroBackupSplashScreenFragment();

                final Bundle bundle = new Bundle();
                bundle.putBundle("intent_launch_intent_extras", getIntent().getExtras());
                if (splashData != null) {
                    final BelsatroImageData imageData = splashData.getImage();
                    if (imageData != null) {
                        bundle.putString("intent_image_key", imageData.getImageKey());
                    }
                }
                splashFragment.setArguments(bundle);

                // This line is followed by a later step, which is why this step is needed. The
                // backup fragment is attached before onAppDataLoaded and before its duration is
                // read.
                changeFragment(R.id.splash_activity_root, splashFragment);
            }

            splashFragment.onAppDataLoaded(appData);

            // splash fragment check
            splashDuration = splashFragment.getSplashDuration();
            // A duration of zero or less falls back to 600 ms, so the delayed check in
            // scheduleSplashReady always gets a positive delay.
            if (splashDuration <= 0) {
                splashDuration = DEFAULT_SPLASH_DURATION;
            }

            isLoginRequiredAtStartup = appData.getConfig().isLoginRequiredAtStartup();

            // user authorization
            d("app setup complete");
            // Without a session, the load task waits for anonymous login. Success and failure both
            // finish it, so a failed login still lets the app open.
            if (!BelsatroSettings.user().isLoggedIn()) {
                BelsatroSDK.loginProviderAnonymous(new BelsatroProviderRegisterListener() {
                    @Override
                    public void onRegisterSuccess(int providerType) {
                        d("Splash anonymous login success.");
                        task.run();
                        scheduleSplashReady();
                    }

                    @Override
                    public void onRegisterFail(int providerType, ProviderError providerError) {
                        d("Anonymous login failed with error code %s.\n%s", providerType,
                                providerError != null ? providerError.getCode() : "null");
                        task.run();
                        scheduleSplashReady();
                    }
                });
                return;
            }

            // Already logged-in users skip the login round trip and the task finishes right away.
            BelsatroSettings.user().checkAccessToken();
            task.run();
            scheduleSplashReady();
        }).runTransactionAsync();
    }

    // DeepLink check companion
    private void onLinkComplete(final FutureTask<Boolean> task) {
        d("DeepLink on Complete");
        // The 300 ms delay gives the success listener, which is registered after this one, time to
        // run first. For example, a valid link runs the task before the check, which then does
        // nothing.
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            if (!task.isDone()) {
                task.cancel(true);
                scheduleSplashReady();
            }
        }, 300);
    }

    /**
     * Cancelling marks the link task finished with no deep link, so startup continues normally.
     */
    private void onLinkFail(final FutureTask<Boolean> task) {
        w("DeepLink get cancelled", "getDynamicLink:onFailure:onCanceled");
        task.cancel(true);
        scheduleSplashReady();
    }

    private void onLinkSuccess(final String url, final FutureTask<Boolean> task) {
        w("DeepLink get Success");
        // A null url still runs the task; deepLinkClick simply stays null.
        if (url != null) {
            deepLinkClick = BelsatroUtil.link(url).clickFromUrl();
        }
        task.run();
        scheduleSplashReady();
    }

    // Action after Splash completion
    private final Runnable splashReadyRunnable = this::onSplashReady;

    /**
     * Each task completion re-triggers this check, so it runs once for each completion and only
     * proceeds after the last task. It cancels the 20-second fallback so navigation does not
     * happen twice.
     */
    private void onSplashReady() {
        if (!isAllTasksCompleted()) {
            d("Not all tasks completed");
            return;
        }
        BelsatroWorkService.cancelDelayedUiTask(skipTasksCompletedCheck);

        analyticAppOpen();
        openDefaultNavScreen();
    }

    /**
     * Chooses the target in this order: an internal url from launch extras (intent_internal_url,
     * then internal_url), then the deep link. A splash override stops here. A forced login sends
     * the user to the profile screen. Otherwise the starting screen is resolved asynchronously.
     */
    private void openDefaultNavScreen() {
        Intent contentIntent = null;

        // internal url from launch intent extras
        final Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            String url = intentExtras.getString("intent_internal_url");
            if (CTextUtils.isEmpty(url)) {
                url = intentExtras.getString("internal_url");
            }
            if (!CTextUtils.isEmpty(url)) {
                d("internal_url: " + url);
                final OnBelsatroContentClick click = BelsatroUtil.link(url).clickFromUrl();
                if (click != null) {
                    contentIntent = click.makeBelsatroContentIntent(this);
                }
            }
        }

        // deep link
        if (contentIntent == null && deepLinkClick != null) {
            contentIntent = deepLinkClick.makeBelsatroContentIntent(this);
        }

        // check if a splash is overriding the navigation logic.
        if (splashFragment != null && splashFragment.isSplashNavigationOverridden()) {
            return;
        }

        // make login mandatory at startup
        if (isLoginRequiredAtStartup && BelsatroSettings.user().isAnonymous()) {
            // The profile screen is opened for result. The launcher callback calls this method
            // again, so after login the normal flow continues. If the user is still anonymous, the
            // profile screen opens again.
            contentIntent = new OnBelsatroContentClick()
                    .setInternalUrl("belsatro://studio/profile")
                    .makeBelsatroContentIntent(this, false);
            if (contentIntent != null && studioProfileLauncher != null) {
                studioProfileLauncher.launch(contentIntent);
            }
            return;
        }

        final Intent finalContentIntent = contentIntent;
        BelsatroSettings.start().getStartingScreen(screenKey -> {
            d("start screen: %s", screenKey);
            final Intent startScreenIntent = new OnBelsatroContentClick().setOpaque(true)
                    .setScreenKey(screenKey).makeBelsatroContentIntent(this);

            // Order matters: startActivities puts the last intent on top. For example, a deep link
            // plus an update gives the stack start, content, update. The update screen shows
            // first, and back then leads to content and then to the start screen.
            final List<Intent> intentStack = new ArrayList<>();
            intentStack.add(startScreenIntent);
            if (finalContentIntent != null) {
                intentStack.add(finalContentIntent);
            }
            if (updateIntent != null) {
                intentStack.add(updateIntent);
            }
            if (splashFragment != null) {
                intentStack.addAll(splashFragment.getSplashNavigationTopStack(SplashActivity.this));
            }

            // Only the start screen present means a plain startActivity is used; anything more
            // uses the stacked launch.
            if (intentStack.size() == 1 && startScreenIntent != null) {
                startActivity(startScreenIntent);
            } else {
                ContextCompat.startActivities(this, intentStack.toArray(new Intent[0]));
            }
            // The splash finishes itself so back navigation never returns to it.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    // End Action after Splash completion

    public void addSplashTask(final Future<Boolean> futureTask, final String name) {
        // Null is ignored, which is how handleStartConsentCheck signals that no consent form is
        // needed.
        if (futureTask == null) {
            return;
        }
        synchronized (tasks) {
            tasks.put(name, futureTask);
        }
    }

    @Override
    public void handleOnBackPressed() {
        checkOnBackListeners();
    }

    /**
     * Returns null when there is no consent data or the result launcher is not registered yet.
     * Otherwise it returns consentTask, which finishes asynchronously: at once if stored consent
     * is current, or after the form returns through consentResultListener.
     */
    public Future<Boolean> handleStartConsentCheck(final BelsatroConsentData consentData) {
        if (consentData == null || consentResultListener == null) {
            // No need to start consent Form
            return null;
        }

        consentTask = new FutureTask<>(() -> Boolean.TRUE);
        BelsatroRealmHelper.read(realm -> {
            final String consentKey = consentData.getKey();
            final int consentVersion = consentData.getVersion();

            final BelsatroUserConsentData userConsentData = realm.where(BelsatroUserConsentData.class)
                    .equalTo("consentKey", consentKey).findFirst();

            // If user has not filled the consent or consent version is new
            // Form is needed to be filled again.
            if (userConsentData == null || userConsentData.getVersion() < consentVersion) {

                final Intent intent = OnBelsatroContentClick.internalUrl("belsatro://consent/" + consentKey)
                        .makeBelsatroContentIntent(SplashActivity.this, false);

                if (consentResultListener != null) {
                    d("handleStartConsent");
                    consentResultListener.launch(intent);
                }

            } else {
                d("consent has already been given: %s", userConsentData.toString());
                consentTask.run();
            }

        }).runTransactionAsync();
        return consentTask;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only factory fragments are rebuilt for the new configuration. The backup fragment is
        // kept because it depends on app data that has already been loaded. If the factory now
        // returns null, the field becomes null.
        if (splashFragment != null && !(splashFragment instanceof BelsatroBackupSplashScreenFragment)) {
            splashFragment = getSplashFactoryFragment();
            if (splashFragment != null) {
                splashFragment.onSplashActivityCreate(this);
                changeFragment(R.id.splash_activity_root, splashFragment);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        d("SplashActivity start");
        // Must run before super.onCreate, as the AndroidX splash screen API expects.
        androidx.core.splashscreen.SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        // Launchers must be registered during onCreate, before the activity is started. The
        // consent result finishes the consent task on RESULT_OK and cancels it otherwise, so
        // declining the form still lets startup continue.
        consentResultListener = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    int resultCode = result.getResultCode();
                    d("onConsentResultListener: %s", resultCode);
                    if (consentTask != null) {
                        if (resultCode == RESULT_OK) {
                            consentTask.run();
                        } else {
                            consentTask.cancel(true);
                        }
                    }
                    scheduleSplashReady();
                });

        // activity required to handle on return.
        studioProfileLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    openDefaultNavScreen();
                });

        setContentView(R.layout.splash_activity);

        // Paint navigation and status bar.
        setNavigationBarColor(ContextCompat.getColor(this, R.color.belsatro_studio_splash_navigation_bar_color));
        setStatusBarColor(ContextCompat.getColor(this, R.color.belsatro_studio_splash_status_bar_color));

        // add splash fragment
        splashFragment = getSplashFactoryFragment();
        if (splashFragment != null) {
            splashFragment.onSplashActivityCreate(this);

            changeFragment(R.id.splash_activity_root, splashFragment);
        }

        // add splash tasks
        addSplashTask(loadAppData(), "Load app data");
        addSplashTask(handleDynamicLink(), "Dynamic Link task");

        // set delay so that tasks wont end up blocking the splash forever
        BelsatroWorkService.runOnUiThreadDelayed(skipTasksCompletedCheck, TimeUnit.SECONDS.toMillis(20));
    }

    /**
     * Debounces readiness. Each call drops any pending check and posts a new one splashDuration
     * later, so the splash lasts at least that long after the most recent task finished.
     */
    public void scheduleSplashReady() {
        d("Schedule splash end for: %d", splashDuration);
        BelsatroWorkService.cancelDelayedUiTask(splashReadyRunnable);
        if (splashDuration > 0) {
            BelsatroWorkService.runOnUiThreadDelayed(splashReadyRunnable, splashDuration);
        } else {
            i("Splash fragment handles when splash screen is ready");
        }
    }
}
