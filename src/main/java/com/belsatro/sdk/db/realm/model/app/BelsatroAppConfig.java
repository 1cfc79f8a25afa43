/*
 * Stores app-wide settings read from JSON: a list of default topics, one app-wide topic, nested
 * cloud settings and three feature flags. BelsatroAppData keeps it in its config field, so it is
 * parsed and persisted along with that parent. Accessors only read or replace fields and do no
 * checks.
 */
package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.feed.TopicData;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * RealmObject model for app config. Used as part of the parent BelsatroAppData.
 */
public class BelsatroAppConfig extends RealmObject {

    /**
     * When the JSON has no default_topics key, Gson leaves this field null on a freshly parsed
     * object.
     */
    @Expose
    @SerializedName("default_topics")
    private RealmList<TopicData> defaultTopics;

    @Expose
    @SerializedName("app_wide_topic")
    private TopicData appWideTopic;

    @Expose
    @SerializedName("cloud_settings")
    private CloudSettings cloudSettings;

    /**
     * The three flags are primitive booleans, so a key missing from the JSON leaves the flag false
     * rather than null.
     */
    @Expose
    @SerializedName("is_contest_firebase_connection")
    private boolean isContestFirebaseConnection;

    @Expose
    @SerializedName("is_data_service_enabled")
    private boolean isDataServiceEnabled;

    @Expose
    @SerializedName("is_login_required_at_startup")
    private boolean isLoginRequiredAtStartup;

    public BelsatroAppConfig() {}

    public RealmList<TopicData> getDefaultTopics() {
        return defaultTopics;
    }

    public TopicData getAppWideTopic() {
        return appWideTopic;
    }

    public CloudSettings getCloudSettings() {
        return cloudSettings;
    }

    public boolean isContestFirebaseConnection() {
        return isContestFirebaseConnection;
    }

    public boolean isDataServiceEnabled() {
        return isDataServiceEnabled;
    }

    public boolean isLoginRequiredAtStartup() {
        return isLoginRequiredAtStartup;
    }

    public void setDefaultTopics(RealmList<TopicData> defaultTopics) {
        this.defaultTopics = defaultTopics;
    }

    public void setAppWideTopic(TopicData appWideTopic) {
        this.appWideTopic = appWideTopic;
    }

    public void setCloudSettings(CloudSettings cloudSettings) {
        this.cloudSettings = cloudSettings;
    }

    /**
     * Setter names drop the is prefix that the fields and getters carry; for example,
     * setDataServiceEnabled(true) makes isDataServiceEnabled() return true.
     */
    public void setContestFirebaseConnection(boolean contestFirebaseConnection) {
        isContestFirebaseConnection = contestFirebaseConnection;
    }

    public void setDataServiceEnabled(boolean dataServiceEnabled) {
        isDataServiceEnabled = dataServiceEnabled;
    }

    public void setLoginRequiredAtStartup(boolean loginRequiredAtStartup) {
        isLoginRequiredAtStartup = loginRequiredAtStartup;
    }
}
