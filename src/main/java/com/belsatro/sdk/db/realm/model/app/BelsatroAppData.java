/*
 * Models the whole app definition as one Realm object keyed by a unique app key. It holds the
 * title, update policy, toolbar, splash, screens, navigation defaults, share settings, dictionary,
 * consent, custom data, config and a studio profile, each as a nested object. getAppData looks up
 * a stored copy by key, while readAppData builds a new copy by running Gson over a JSON stream.
 * Besides the server's updated date, each instance carries a local internalUpdateTime, exposed
 * through DataUpdateInterface. The constructor stamps that time, and readAppData then overwrites
 * it.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroDictionaryData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONObject;

/**
 * The app configuration, navi and other general settings.
 */

public class BelsatroAppData extends RealmObject implements DataUpdateInterface {

    /**
     * Primary key, so Realm keeps at most one stored BelsatroAppData per key. getAppData queries
     * this field by the literal name "key", so renaming the field breaks that lookup.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * The date supplied in the JSON. internalUpdateTime, by contrast, records when this device
     * stored or parsed the data.
     */
    @Expose
    @SerializedName("updated")
    private Date updated;

    @Expose
    @SerializedName("update_policy")
    private BelsatroUpdatePolicy updatePolicy;

    @Expose
    @SerializedName("toolbar")
    private BelsatroToolbarData toolbarData;

    @Expose
    @SerializedName("splash")
    private BelsatroSplashData splash;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("screens")
    private RealmList<BelsatroScreenData> screens;

    @Expose
    @SerializedName("default_nav_item")
    private BelsatroNavigationData defaultNavItem;

    /**
     * Holds only a screen key string from fallback_screen_key, not a screen object; nothing here
     * matches it against the entries in screens.
     */
    @Expose
    @SerializedName("fallback_screen_key")
    private String fallbackScreen;

    @Expose
    @SerializedName("share_settings")
    private BelsatroShareSettings shareSettings;

    @Expose
    @SerializedName("dictionary")
    private BelsatroDictionaryData dictionary;

    /**
     * Gson accepts either consent_setup or consent when reading, and writes consent_setup when
     * serializing.
     */
    @Expose
    @SerializedName(value = "consent_setup", alternate = "consent")
    private ConsentSettingsData consent;

    /**
     * Kept as a BelsatroCustomData object and turned into a JSONObject only when getCustomData is
     * called.
     */
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    @Expose
    @SerializedName("config")
    private BelsatroAppConfig config;

    @Expose
    @SerializedName("studio_app_profile")
    private StudioAppProfile studioAppProfile;

    /**
     * Time this data was last updated locally.
     */
    private Date internalUpdateTime;


    /**
     * Every new instance starts stamped with the current time from BelsatroUtil's time source.
     */
    public BelsatroAppData() {
        // Gson calls this no-argument constructor when parsing, so parsed instances also receive
        // this stamp before readAppData replaces it.
        this.internalUpdateTime = BelsatroUtil.time().getDateNow();
    }

    /**
     * Get app data from realm.
     *
     * @param realm Realm instance.
     * @param appKey App key.
     * @return BelsatroAppData instance that contains the app data.
     */
    public static BelsatroAppData getAppData(Realm realm, String appKey) {
        // A null key returns null at once without touching Realm. Otherwise the result is whatever
        // RealmQueryHelper.findFirst returns for key equal to appKey, which is at most one object
        // because key is the primary key.
        if (appKey == null) return null;
        return RealmQueryHelper.findFirst(realm, BelsatroAppData.class, "key", appKey);
    }

    /**
     * Parse data from {@link JsonReader}.
     *
     * @param reader {@link JsonReader}
     * @return BelsatroAppData instance that contains the app data.
     */
    public static BelsatroAppData readAppData(JsonReader reader) {
        // Gson reads one object from the reader's current position. The result is a new instance
        // that is not yet attached to any Realm.
        BelsatroAppData data = BelsatroRealm.getGsonParser().fromJson(reader, BelsatroAppData.class);
        // Replaces the constructor's stamp with new Date(), the device clock, rather than
        // BelsatroUtil's time source.
        data.setInternalUpdateTime(new Date());
        return data;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public RealmList<BelsatroScreenData> getScreens() {
        return screens;
    }

    public BelsatroSplashData getSplash() {
        return splash;
    }

    public BelsatroNavigationData getDefaultNavItem() {
        return defaultNavItem;
    }

    public BelsatroShareSettings getShareSettings() {
        return shareSettings;
    }

    public BelsatroDictionaryData getDictionary() {
        return dictionary;
    }

    public BelsatroToolbarData getToolbarData() {
        return toolbarData;
    }

    public String getFallbackScreen() {
        return fallbackScreen;
    }

    public ConsentSettingsData getConsent() {
        return consent;
    }

    public JSONObject getCustomData() {
        // With no custom data stored, callers get null rather than an empty JSONObject.
        if (customData != null) {
            return customData.getJSON();
        }
        return null;
    }

    public BelsatroAppConfig getConfig() {
        return config;
    }

    public StudioAppProfile getStudioAppProfile() { return studioAppProfile; }

    /**
     * Part of DataUpdateInterface; returns the local stamp, not the server's updated date.
     */
    @Override
    public Date getInternalUpdateTime() {
        return this.internalUpdateTime;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public Date getUpdated() {
        return updated;
    }

    public BelsatroUpdatePolicy getUpdatePolicy() {
        return updatePolicy;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    public void setScreens(RealmList<BelsatroScreenData> screens) {
        this.screens = screens;
    }

    public void setSplash(BelsatroSplashData splash) {
        this.splash = splash;
    }

    public void setDefaultNavItem(BelsatroNavigationData defaultNavItem) {
        this.defaultNavItem = defaultNavItem;
    }

    public void setShareSettings(BelsatroShareSettings shareSettings) {
        this.shareSettings = shareSettings;
    }

    public void setDictionary(BelsatroDictionaryData dictionary) {
        this.dictionary = dictionary;
    }

    public void setToolbarData(BelsatroToolbarData toolbarData) {
        this.toolbarData = toolbarData;
    }

    public void setFallbackScreen(String fallbackScreen) {
        this.fallbackScreen = fallbackScreen;
    }

    public void setConsent(ConsentSettingsData consent) {
        this.consent = consent;
    }

    public void setCustomData(BelsatroCustomData customData) {
        this.customData = customData;
    }

    public void setConfig(BelsatroAppConfig config) {
        this.config = config;
    }

    public void setStudioAppProfile(StudioAppProfile studioAppProfile) {
        this.studioAppProfile = studioAppProfile;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setUpdatePolicy(BelsatroUpdatePolicy updatePolicy) {
        this.updatePolicy = updatePolicy;
    }

    /**
     * Besides the constructor and readAppData, this is the only place the local stamp changes; it
     * leaves updated as it is.
     */
    @Override
    public void setInternalUpdateTime(Date date) {
        this.internalUpdateTime = date;
    }
}
