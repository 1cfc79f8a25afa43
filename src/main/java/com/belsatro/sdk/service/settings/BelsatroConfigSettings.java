/*
 * Holds the SDK's app-wide configuration: server domains chosen by a test/production flag, values
 * persisted through BelsatroSettings.preferences() such as device ID, keys, FCM token and feature
 * flags, and in-memory state like paging tokens and attached managers. App data arrives through
 * updateAppData or checkAppData, which store the app title (rebuilding the user agent) and
 * auto-follow default topics; updateAppData also syncs config flags and validates the start
 * screen. Topic and screen checks run as asynchronous Realm transactions, so their effects land
 * after the calling method returns. Switching servers through setTestServer recomputes the domains
 * and reloads app data.
 */
package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.campaign.BelsatroCampaignModule;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.InitHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The unqualified d and w logging calls below are inherited from BelsatroLogService.
 */
public class BelsatroConfigSettings extends BelsatroLogService {

    private static final String TAG = "C-ConfigSettings";

    /**
     * Character class for header values: printable ASCII from space (0x20) to tilde (0x7E), minus
     * the separators ( ) < > @ , : \ " [ ] ? = { }. Space, slash, semicolon and dot remain
     * allowed.
     */
    private static final String ALLOWED_CHARS_REGEX = "[\\x20-\\x7E&&[^()<>@,:\\\\\"\\[\\]?={}]]";

    /**
     * Values stored under these preference keys persist across instances, unlike the instance
     * fields below.
     */
    private static final String BELSATRO_DEVICE_ID = "BELSATRO_DEVICE_ID";

    private static final String BELSATRO_PROVIDER_KEY = "BELSATRO_PROVIDER_KEY";
    private static final String BELSATRO_FIREBASE_KEY = "BELSATRO_FIREBASE_KEY";
    private static final String BELSATRO_FCM_TOKEN = "BELSATRO_FCM_TOKEN";

    private static final String BELSATRO_APP_NAME = "belsatro_app_name";
    private static final String APP_FALLBACK_SCREEN = "belsatro_app_fallback_screen";

    private static final String IS_DATA_SERVICE_ENABLED = "belsatro_data_service_enabled";
    private static final String IS_CONTEST_FIREBASE_CONNECTION_ENABLED = "belsatro_contest_firebase_connection_enabled";

    /**
     * Constants returned by getImageCompression and getImageSize; nothing in this class changes
     * them.
     */
    private static final int IMAGE_COMPRESSION = 75;
    private static final int IMAGE_SIZE = 2560;

    /**
     * Field initializers run before this body, so isTestServer is still false here and the
     * production domains are loaded; setTestServer switches them later.
     */
    public BelsatroConfigSettings(Context context) {
        updateServerData(context);
    }

    /**
     * Static, so it needs no instance. Returns quietly on null app data or config. The app-wide
     * topic is checked before the default list, and each check starts its own async transaction
     * that is not awaited here.
     */
    public static void checkAppDefaultTopicFollows(BelsatroAppData appData) {
        if (appData == null) return;

        BelsatroAppConfig config = appData.getConfig();
        if (config == null) return;

        checkTopicAutoFollow(config.getAppWideTopic());

        // The list stays null when the app data has no default topics.
        if (config.getDefaultTopics() == null) return;

        for (TopicData topic : config.getDefaultTopics()) {
            checkTopicAutoFollow(topic);
        }
    }

    /**
     * Follows the topic unless a local copy exists whose following state is set. A stored Boolean
     * false still counts as set, so a topic already unfollowed locally is not followed again; only
     * a missing row or a null state leads to followTopic.
     */
    private static void checkTopicAutoFollow(TopicData topic) {
        if ((topic == null)) return;

        final String topicKey = topic.getTopicKey();
        BelsatroRealmHelper.read(realm -> {
            final TopicData localTopic = TopicData.getTopic(realm, topicKey);
            //Topic found, no need to follow
            if (localTopic != null) return realm.copyFromRealm(localTopic);
            return null;
        }).onResult(localTopic -> {
            if (localTopic != null && localTopic.isFollowing() != null) {
                QLog.d(TAG, "Local topic found, no need to follow app topic[%s]", topicKey);
                return;
            }

            BelsatroTopicManager.followTopic(topicKey);
        }).runTransactionAsync();

    }

    /**
     * Checks each character alone against ALLOWED_CHARS_REGEX and keeps only matches. Example:
     * "news/2.1 (com.example; Android; 34)" becomes "news/2.1 com.example; Android; 34" because
     * the parentheses are dropped.
     */
    private static String sanitizeHeaderValue(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = str.toCharArray();

        for (char chara : chars) {
            if (String.valueOf(chara).matches(ALLOWED_CHARS_REGEX)) {
                stringBuilder.append(chara);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Only setTestServer changes this, and it then calls updateServerData so the domain fields
     * follow the flag.
     */
    private boolean isTestServer = false;

    private FirebaseConnectionInterface firebaseConnectionInterface;
    private BelsatroShopManagerInterface shopManager;

    private String serverDomain;
    private String voteFrontServer;
    private String ssf;
    private String userAgent;

    /**
     * Paging tokens keyed by the hashCode of the list ID; held in memory only, so they are lost
     * with this instance.
     */
    private final Map<Integer, String> nextTokenMap = new HashMap<>();
    private BelsatroCampaignModule campaignModule = null;
    private String appKey;

    /**
     * Stores the name before rebuilding, because updateUserAgent reads it back through getAppName.
     */
    private void setAppName(String appName) {
        BelsatroSettings.preferences().storeString(BELSATRO_APP_NAME, appName);
        updateUserAgent();
    }

    /**
     * Each of the three values picks the test or production string resource by the current flag.
     */
    private void updateServerData(Context context) {
        serverDomain = (isTestServer) ?
                context.getString(R.string.belsatro_test_server_base_domain) :
                context.getString(R.string.belsatro_server_base_domain);
        voteFrontServer = (isTestServer) ?
                context.getString(R.string.belsatro_psf_test_domain) :
                context.getString(R.string.belsatro_psf_domain);
        ssf = (isTestServer) ?
                context.getString(R.string.belsatro_api_ssf_test) :
                context.getString(R.string.belsatro_api_ssf_prod);
    }

    /**
     * Builds name/version (package; Android; SDK level; manufacturer; model). A missing stored app
     * name falls back to the belsatro_user_agent resource; a non-empty name is lowercased with
     * spaces turned into hyphens, so "My News" becomes "my-news".
     */
    private void updateUserAgent() {
        String appName = getAppName();
        if (CTextUtils.isEmpty(appName)) {
            appName = BelsatroSettings.getString(R.string.belsatro_user_agent);
        }
        String baseVersion = BelsatroSettings.config().getVersionName();
        String packageName = BelsatroSettings.config().getPackageName();
        if (!CTextUtils.isEmpty(appName)) {
            appName = appName.toLowerCase().replace(" ", "-");
        }
        // Sanitizing after assembly also strips the parentheses around the device part and any
        // manufacturer or model character outside the allowed set.
        userAgent = sanitizeHeaderValue(appName + "/" + baseVersion + " (" + packageName + "; Android; " + Build.VERSION.SDK_INT + "; " + Build.MANUFACTURER + "; " + Build.MODEL + ")");
    }

    /**
     * Loads app data asynchronously; when it arrives, updates the name and user agent and runs the
     * topic checks, but unlike updateAppData it skips the app key check, config flags, start
     * screen check and profile keys.
     */
    public void checkAppData() {
        BelsatroSDK.getBelsatroAppData()
                .onData(appData -> {
                    if (appData != null) {
                        setAppName(appData.getTitle());
                        checkAppDefaultTopicFollows(appData);
                    }
                })
                .load();
    }

    public void checkStartScreen() {
        // Compares the stored starting screen key with every BelsatroScreenData row. If no row has
        // that key, a null key included, both the alternate starting screen and the start screen
        // key are cleared.
        BelsatroSettings.start().getStartingScreen(key -> BelsatroRealmHelper.read(realm -> {
            for (BelsatroScreenData screenData : realm.where(BelsatroScreenData.class).findAll()) {
                if (screenData.getKey().equals(key)) {
                    QLog.d(TAG, "Start screen key[%s] is OK", key);
                    return;
                }
            }

            QLog.w(TAG, "Start screen key[%s] is NOT OK", key);
            BelsatroSettings.start().setAltStartingScreen(null);
            BelsatroSettings.start().setStartScreenKey(null);
        }).runTransactionAsync());
    }

    public String getAppName() {
        return BelsatroSettings.preferences().loadString(BELSATRO_APP_NAME, null);
    }

    public BelsatroCampaignModule getCampaignModule() {
        return campaignModule;
    }

    public String getDefaultLanguage() {
        return BelsatroSettings.getContext().getString(R.string.belsatro_language_default);
    }

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same ID as
     * long as the stored value remains.
     */
    public String getDeviceID() {
        String deviceID = BelsatroSettings.preferences().loadString(BELSATRO_DEVICE_ID, null);
        if (CTextUtils.isEmpty(deviceID)) {
            deviceID = UUID.randomUUID().toString();
            BelsatroSettings.preferences().storeString(BELSATRO_DEVICE_ID, deviceID);
        }
        d("Device ID: %s", deviceID);
        return deviceID;
    }

    /**
     * Answers through the listener rather than a return value. A stored token is passed on at
     * once; otherwise the token is requested from the Firebase interface held by
     * BelsatroSettings.config(), cached with setFCMToken, then delivered. With no interface the
     * listener receives null.
     */
    public void getFCMToken(BelsatroResultListener<String> tokenListener) {
        String fcmToken = BelsatroSettings.preferences().loadString(BELSATRO_FCM_TOKEN, null);
        if (CTextUtils.isEmpty(fcmToken)) {
            FirebaseConnectionInterface firebaseConnectionInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
            if (firebaseConnectionInterface != null) {
                firebaseConnectionInterface.getCloudMessagingToken(token -> {
                    d("FCM token: %s", token);
                    setFCMToken(token);
                    tokenListener.onResult(token);
                });
            } else {
                w("Could not get FXM token: Firebase helper is null");
                tokenListener.onResult(null);
            }
        } else {
            d("FCM token: %s", fcmToken);
            tokenListener.onResult(fcmToken);
        }
    }

    public String getFallbackScreenKey() {
        return BelsatroSettings.preferences().loadString(APP_FALLBACK_SCREEN, null);
    }

    public FirebaseConnectionInterface getFirebaseConnectionInterface() {
        return firebaseConnectionInterface;
    }

    public String getFirebaseKey() {
        return BelsatroSettings.preferences().loadString(BELSATRO_FIREBASE_KEY, "");
    }

    public int getImageCompression() {
        return IMAGE_COMPRESSION;
    }

    public int getImageSize() {
        return IMAGE_SIZE;
    }

    /**
     * A null list ID returns null with a warning; an ID never stored also returns null, since
     * HashMap.get finds no entry.
     */
    public String getNextToken(@Nullable String listId) {
        if (listId == null) {
            w("empty listID when getting next token");
            return null;
        }
        return this.nextTokenMap.get(listId.hashCode());
    }

    /**
     * Sizes columns to about optimalColumnWidthDp, then lowers the count if columns would be
     * narrower than minColumnWidthDp. Example: 400 dp width, density 2, ratio 1 gives 800; optimal
     * 300 yields ceil(2.67) = 3 columns of 266.7, below a minimum of 280, so the count becomes
     * (int)(800 / 280) = 2.
     */
    public int getOptimalColumnCount(Context context, float optimalColumnWidthDp, float minColumnWidthDp, float columnWidthToContentWidthRatio) {
        final Resources resources = context.getResources();
        final float density = resources.getDisplayMetrics().density;
        final float widthDp = resources.getConfiguration().screenWidthDp;
        final float widthPx = widthDp * density * columnWidthToContentWidthRatio;
        int columnCount = (int) Math.ceil(widthPx / optimalColumnWidthDp);
        if ((double) widthPx / columnCount < minColumnWidthDp) {
            columnCount = (int) ((double) widthPx / minColumnWidthDp);
        }
        // A count of zero, as when the width is under the minimum column width, falls back to the
        // default_column_count resource.
        if (columnCount > 0) {
            return columnCount;
        }
        return resources.getInteger(R.integer.default_column_count);
    }

    /**
     * getRealMetrics measures the full display, including areas taken by system bars.
     */
    public int getOptimalMaxContentWidth() {
        Context ctx = BelsatroSettings.getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowService = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // If the window service is missing, metrics stay zero, the landscape test fails and the
        // dimension resource is returned.
        if (windowService != null)
            windowService.getDefaultDisplay().getRealMetrics(metrics);

        int maxWidth = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_feed_max_width);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // Landscape screens get 70% of the width instead of the resource value; a 2400 x 1080
        // display yields 1680.
        if (widthPixels > heightPixels) {
            int diff = Math.abs(widthPixels - heightPixels);
            maxWidth = (int) (metrics.widthPixels * 0.7);
        }

        QLog.d(TAG, "getOptimalMaxContentWidth() screenSize[%s, %s] maxWidth: %s", metrics.widthPixels, metrics.heightPixels, maxWidth);
        return maxWidth;
    }

    /**
     * Returns "unknown" when the package info lookup throws NameNotFoundException; getVersionName
     * falls back the same way.
     */
    public String getPackageName() {
        String packageName = "unknown";
        Context ctx = BelsatroSettings.getContext();
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            w(e, "Problem getting package info");
        }
        return packageName;
    }

    public String getProviderKey() {
        return BelsatroSettings.preferences().loadString(BELSATRO_PROVIDER_KEY, "");
    }

    public String getSSF() {
        return ssf;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public BelsatroShopManagerInterface getShopManager() {
        return shopManager;
    }

    /**
     * Built lazily on the first call if no app name update has built it yet.
     */
    public String getUserAgent() {
        if (CTextUtils.isEmpty(userAgent)) {
            updateUserAgent();
        }
        return userAgent;
    }

    public String getVersionName() {
        String versionName = "unknown";
        Context ctx = BelsatroSettings.getContext();
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            w(e, "Problem getting package info");
        }
        return versionName;
    }

    public String getVoteFrontServer() {
        return voteFrontServer;
    }

    /**
     * Defaults to true until a value is stored, as updateAppData does from the app config.
     */
    public boolean isContestFirebaseConnectionEnabled() {
        return BelsatroSettings.preferences().loadBoolean(IS_CONTEST_FIREBASE_CONNECTION_ENABLED, Boolean.TRUE);
    }

    /**
     * Until app config stores a value, the default comes from the belsatro_data_service_enabled
     * resource.
     */
    public boolean isDataServiceEnabled() {
        return BelsatroSettings.preferences().loadBoolean(IS_DATA_SERVICE_ENABLED, BelsatroSettings.getContext().getResources().getBoolean(R.bool.belsatro_data_service_enabled));
    }

    public void setCampaignModule(BelsatroCampaignModule module) {
        this.campaignModule = module;
    }

    public void setContestFirebaseConnectionEnabled(boolean status) {
        BelsatroSettings.preferences().storeBoolean(IS_CONTEST_FIREBASE_CONNECTION_ENABLED, status);
    }

    public void setDataServiceEnabled(boolean status) {
        d("setDataServiceEnabled(%s)", status);
        BelsatroSettings.preferences().storeBoolean(IS_DATA_SERVICE_ENABLED, status);
    }

    public void setFCMToken(String fcmToken) {
        BelsatroSettings.preferences().storeString(BELSATRO_FCM_TOKEN, fcmToken);
    }

    public void setFallbackScreenKey(String key) {
        BelsatroSettings.preferences().storeString(APP_FALLBACK_SCREEN, key);
    }

    public void setFirebaseConnectionInterface(FirebaseConnectionInterface connectionInterface) {
        this.firebaseConnectionInterface = connectionInterface;
    }

    public void setFirebaseKey(String key) {
        d("setFirebaseKey: %s", key);
        BelsatroSettings.preferences().storeString(BELSATRO_FIREBASE_KEY, key);
    }

    /**
     * Null IDs are ignored; storing a token for an existing ID replaces the old one.
     */
    public void setListNextToken(@Nullable String listID, String token) {
        if (listID == null) return;

        d("[%s]NextToken: %s", listID, token);
        this.nextTokenMap.put(listID.hashCode(), token);
    }

    /**
     * Reads the old key before storing the new one so the change can be detected. Anonymous
     * provider login starts only when the key goes from empty to non-empty: "" to "abc" logs in,
     * while "abc" to "def" or "abc" to "" does not.
     */
    public void setProviderKey(@Nullable String key) {
        d("setProviderKey: %s", key);
        String oldProviderKey = getProviderKey();
        BelsatroSettings.preferences().storeString(BELSATRO_PROVIDER_KEY, key);

        if (CTextUtils.isEmpty(oldProviderKey) && !CTextUtils.isEmpty(key))
            BelsatroSDK.loginProviderAnonymous();
    }

    public void setShopManager(BelsatroShopManagerInterface shopManager) {
        this.shopManager = shopManager;
    }

    /**
     * Recomputes the domains for the new flag, then reloads app data so the name, user agent and
     * topic follows are refreshed.
     */
    public void setTestServer(boolean status) {
        this.isTestServer = status;
        updateServerData(BelsatroSettings.getContext());
        checkAppData();
    }

    /**
     * Applies app data only when its key equals the app key from BelsatroSettings.start(); data
     * for any other key is ignored.
     */
    public void updateAppData(BelsatroAppData appData) {
        if (appData == null) {
            w("AppData is null");
            return;
        }

        if (!appData.getKey().equals(BelsatroSettings.start().getAppKey())) {
            d("App key does not match apps personal app key");
            return;
        }

        setAppName(appData.getTitle());
        appKey = appData.getKey();

        // Config flags are overwritten only when a config is present; otherwise earlier stored
        // values stay.
        BelsatroAppConfig config = appData.getConfig();
        if (config != null) {
            setDataServiceEnabled(config.isDataServiceEnabled());
            setContestFirebaseConnectionEnabled(config.isContestFirebaseConnection());
        }

        checkAppDefaultTopicFollows(appData);
        checkStartScreen();

        // Without a studio profile the method stops here, so provider and Firebase keys, the
        // dictionary and web intercepts are not updated.
        StudioAppProfile profile = appData.getStudioAppProfile();
        if (profile == null) {
            w("AppProfile is null");
            return;
        }

        // The provider key is set first, so an anonymous login it triggers starts before the
        // Firebase key is stored.
        setProviderKey(profile.getProviderKey());
        setFirebaseKey(profile.getFirebaseProject());

        BelsatroSettings.updateDictionary();
        InitHelper.loadWebIntercepts(BelsatroSettings.getContext());
    }
}
