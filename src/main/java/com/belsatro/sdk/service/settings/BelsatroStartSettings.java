package com.belsatro.sdk.service.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;

/**
 * What the app starts with: its own app key, the app the user chose to start instead, and the
 * screen it starts on. Kept in {@link BelsatroSettings#preferences()}.
 * <p>
 * The starting screen is, in order: the screen the user chose (setAltStartingScreen); when the
 * user chose another app, that app's default navigation screen from its stored app data; else the
 * start screen key that the app data of the app itself set (setStartScreenKey).
 */
public class BelsatroStartSettings {

    private static final String TAG = "C-StartSettings";

    private static final String START_SCREEN_KEY = "belsatro_start_screen_key";
    private static final String ALT_START_SCREEN_KEY = "belsatro_alt_start_screen_key";
    private static final String ALT_START_APP_KEY = "belsatro_alt_start_app_key";

    /**
     * Name of the optional raw resource holding app data JSON that is stored before the online
     * app data is loaded.
     */
    private static final String OFFLINE_APP_DATA_RESOURCE = "belsatro_offline_app_data";

    /**
     * The app's own key (the belsatro_app_key resource, read without translation).
     */
    public String getAppKey() {
        return BelsatroSettings.getContext().getString(R.string.belsatro_app_key);
    }

    /**
     * The app to start: the one the user chose, or the app's own key when none is chosen.
     */
    public String getAltStartingApp() {
        String appKey = BelsatroSettings.preferences().loadString(ALT_START_APP_KEY, null);
        return CTextUtils.isEmpty(appKey) ? getAppKey() : appKey;
    }

    /**
     * Makes the app start with another app from the next launch on. Null, empty or the app's own
     * key go back to the app itself. A screen chosen earlier belongs to the previous app, so the
     * alternative starting screen is cleared.
     */
    public void setAltStartingApp(@Nullable String appKey) {
        QLog.d(TAG, "setAltStartingApp: %s", appKey);
        String value = CTextUtils.isEmpty(appKey) || appKey.equals(getAppKey()) ? null : appKey;
        BelsatroSettings.preferences().storeString(ALT_START_APP_KEY, value);
        setAltStartingScreen(null);
    }

    /**
     * The screen the user chose to start on; null clears the choice.
     */
    public void setAltStartingScreen(@Nullable String screenKey) {
        QLog.d(TAG, "setAltStartingScreen: %s", screenKey);
        BelsatroSettings.preferences().storeString(ALT_START_SCREEN_KEY, CTextUtils.isEmpty(screenKey) ? null : screenKey);
    }

    /**
     * The start screen given by the app's own app data; null clears it.
     */
    public void setStartScreenKey(@Nullable String screenKey) {
        QLog.d(TAG, "setStartScreenKey: %s", screenKey);
        BelsatroSettings.preferences().storeString(START_SCREEN_KEY, CTextUtils.isEmpty(screenKey) ? null : screenKey);
    }

    /**
     * Works out the starting screen (see the class comment) on the database thread and hands it to
     * the listener on the UI thread; null when none is known.
     */
    public void getStartingScreen(BelsatroResultListener<String> listener) {
        final String altScreenKey = BelsatroSettings.preferences().loadString(ALT_START_SCREEN_KEY, null);
        final String altAppKey = BelsatroSettings.preferences().loadString(ALT_START_APP_KEY, null);
        final String startScreenKey = BelsatroSettings.preferences().loadString(START_SCREEN_KEY, null);

        BelsatroRealmHelper.read(realm -> {
            if (!CTextUtils.isEmpty(altScreenKey)) return altScreenKey;
            if (!CTextUtils.isEmpty(altAppKey)) {
                BelsatroAppData appData = BelsatroAppData.getAppData(realm, altAppKey);
                BelsatroNavigationData navData = appData != null ? appData.getDefaultNavItem() : null;
                return navData != null ? navData.getScreenKey() : null;
            }
            return startScreenKey;
        }).onResult(listener::onResult).runTransactionAsync();
    }

    /**
     * The raw resource "belsatro_offline_app_data" of the app, or null when the app has none.
     */
    @Nullable
    public Integer getOfflineAppDataResource() {
        Context context = BelsatroSettings.getContext();
        int id = context.getResources().getIdentifier(OFFLINE_APP_DATA_RESOURCE, "raw", context.getPackageName());
        return id != 0 ? id : null;
    }
}
