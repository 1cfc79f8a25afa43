package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.BoolRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroDictionaryData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroTranslationData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.translations.FetchTranslations;
import com.belsatro.sdk.util.CTextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's settings: the application context with its resources, the stored preferences and the
 * parts that hold the user, start, config, factory, consent and image-pick settings.
 * {@link #init(Context)} must run first, when the application starts.
 * <p>
 * Texts: {@link #getString(int, Object...)} prefers a server translation (BelsatroTranslationData,
 * fetched by {@link #updateDictionary()}) whose key is the string resource's entry name, in the
 * current language (config().getDefaultLanguage()), over the resource text.
 */
public class BelsatroSettings {

    private static final String TAG = "C-Settings";

    private static Context context;
    private static BelsatroPreferences preferences;

    private static BelsatroConfigSettings config;
    private static final BelsatroUserSettings user = new BelsatroUserSettings();
    private static final BelsatroStartSettings start = new BelsatroStartSettings();
    private static final BelsatroFactorySettings factory = new BelsatroFactorySettings();
    private static final BelsatroConsentSettings consent = new BelsatroConsentSettings();
    private static final BelsatroImageSettings image = new BelsatroImageSettings();

    /**
     * The screen shown by the activity on top; set by BelsatroScreenActivity.
     */
    private static volatile BelsatroScreenData currentScreen;

    /**
     * Translations of the language in translationLanguage, by text key (the resource entry name).
     * Null until loaded from the database.
     */
    private static volatile Map<String, String> translations;
    private static volatile String translationLanguage;
    private static volatile boolean translationsLoading;

    private BelsatroSettings() {
    }

    /**
     * Keeps the application context of the given context, so no activity is held.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        BelsatroSettings.context = appContext != null ? appContext : context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The string resource, formatted with formatArgs when any are given; without them the text is
     * returned as it is, format specifiers included. A non-empty translation stored for the
     * resource's entry name in the current language replaces the resource text (a translation
     * that does not fit formatArgs falls back to the resource).
     */
    public static String getString(@StringRes int resId, Object... formatArgs) {
        final boolean hasArgs = formatArgs != null && formatArgs.length > 0;
        final String translation = getTranslation(resId);
        if (translation != null) {
            if (!hasArgs) return translation;
            try {
                return String.format(Locale.getDefault(), translation, formatArgs);
            } catch (IllegalFormatException e) {
                QLog.w(e, TAG, "Translation of %s does not fit its arguments", resId);
            }
        }
        if (!hasArgs) return context.getString(resId);
        return context.getString(resId, formatArgs);
    }

    /**
     * Picks the singular string when quantity is 1 and the plural one otherwise, then formats it
     * as {@link #getString(int, Object...)} does, e.g. (minute "%d minute", minutes "%d minutes",
     * 5, 5) gives "5 minutes".
     */
    public static String getQuantityString(@StringRes int singularResId, @StringRes int pluralResId, int quantity, Object... formatArgs) {
        return getString(quantity == 1 ? singularResId : pluralResId, formatArgs);
    }

    public static int getColor(@ColorRes int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static int getDimensionPixelSize(@DimenRes int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static boolean getBoolean(@BoolRes int resId) {
        return context.getResources().getBoolean(resId);
    }

    /**
     * The screen of the activity on top, or null before any screen was shown.
     */
    @Nullable
    public static BelsatroScreenData getCurrentScreen() {
        return currentScreen;
    }

    public static void setCurrentScreen(@Nullable BelsatroScreenData screenData) {
        currentScreen = screenData;
    }

    /**
     * Applies the stored translations of the current language at once, then fetches the
     * dictionary of the started app (its BelsatroAppData.getDictionary() key) in that language and
     * applies the result when the fetch has finished. Without app data or a dictionary key only the
     * stored translations are applied.
     */
    public static void updateDictionary() {
        final String language = getLanguage();
        loadTranslations(language);

        final String appKey = start().getAppKey();
        BelsatroRealmHelper.read(realm -> {
            BelsatroAppData appData = BelsatroAppData.getAppData(realm, appKey);
            BelsatroDictionaryData dictionary = appData != null ? appData.getDictionary() : null;
            return dictionary != null ? dictionary.getKey() : null;
        }).onResult(dictionaryKey -> {
            if (CTextUtils.isEmpty(dictionaryKey)) {
                QLog.d(TAG, "No dictionary for app[%s]", appKey);
                return;
            }
            new FetchTranslations(dictionaryKey, language, null)
                    .setOnAfterRequestListener(success -> loadTranslations(language))
                    .runRequest();
        }).runTransactionAsync();
    }

    /**
     * The app's stored key-value settings, created on first use.
     */
    public static synchronized BelsatroPreferences preferences() {
        if (preferences == null) preferences = new BelsatroPreferences(context);
        return preferences;
    }

    /**
     * Server domains, app name and user agent, device ID, FCM token, list tokens, shop manager,
     * campaign module and layout helpers; created on first use.
     */
    public static synchronized BelsatroConfigSettings config() {
        if (config == null) config = new BelsatroConfigSettings(context);
        return config;
    }

    /**
     * The user's identity: tokens, user key, profile state and its listeners.
     */
    public static BelsatroUserSettings user() {
        return user;
    }

    /**
     * The app key and the screen and app the app starts with.
     */
    public static BelsatroStartSettings start() {
        return start;
    }

    /**
     * The app's content, contest, ad, video player and toolbar factories.
     */
    public static BelsatroFactorySettings factory() {
        return factory;
    }

    /**
     * Stores the user's consent answers.
     */
    public static BelsatroConsentSettings consent() {
        return consent;
    }

    /**
     * Pick-image listeners by request id, and the results handed to them.
     */
    public static BelsatroImageSettings image() {
        return image;
    }

    // ---- translations ----

    private static String getLanguage() {
        return config().getDefaultLanguage();
    }

    /**
     * The translation for the resource's entry name, or null. Stored translations are loaded in
     * the background on first use (once the database has been started); until then, and for a
     * missing or empty translation, null is returned.
     */
    @Nullable
    private static String getTranslation(@StringRes int resId) {
        final String language = getLanguage();
        final Map<String, String> current;
        final String currentLanguage;
        synchronized (BelsatroSettings.class) {
            current = translations;
            currentLanguage = translationLanguage;
        }
        if (current == null || !language.equals(currentLanguage)) {
            if (!translationsLoading && isDatabaseStarted()) loadTranslations(language);
            return null;
        }
        if (current.isEmpty()) return null;
        final String entryName;
        try {
            entryName = context.getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        final String value = current.get(entryName);
        return CTextUtils.isEmpty(value) ? null : value;
    }

    private static boolean isDatabaseStarted() {
        try {
            BelsatroRealm.getInstance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Reads the stored translations of the language and makes them the current ones.
     */
    private static void loadTranslations(final String language) {
        translationsLoading = true;
        BelsatroRealmHelper.read(realm -> {
            try {
                Map<String, String> map = new HashMap<>();
                for (BelsatroTranslationData data : realm.where(BelsatroTranslationData.class)
                        .equalTo("language", language).findAll()) {
                    if (data.getKey() != null) map.put(data.getKey(), data.getValue());
                }
                synchronized (BelsatroSettings.class) {
                    translationLanguage = language;
                    translations = Collections.unmodifiableMap(map);
                }
                QLog.d(TAG, "%d translations loaded for [%s]", map.size(), language);
            } finally {
                translationsLoading = false;
            }
        }).runTransactionAsync();
    }
}
