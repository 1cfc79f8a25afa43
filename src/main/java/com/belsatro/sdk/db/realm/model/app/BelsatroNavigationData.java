package com.belsatro.sdk.db.realm.model.app;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;

import io.realm.RealmObject;

import org.json.JSONObject;

/**
 * RealmObject model for one navigation item: where it leads (an internal url, a screen or a
 * frame of the current screen) and how that content is shown.
 */
public class BelsatroNavigationData extends RealmObject {

    /**
     * The content to open, e.g. "belsatro://article/{key}".
     */
    @Expose
    @SerializedName("internal_url")
    private String internalUrl;

    /**
     * Opened instead when no content can be made for internalUrl.
     */
    @Expose
    @SerializedName("error_internal_url")
    private String errorInternalUrl;

    /**
     * Screen to open the content in. Null or empty opens it in the current screen.
     */
    @Expose
    @SerializedName("screen_key")
    private String screenKey;

    /**
     * Frame of the current screen to open the content in.
     */
    @Expose
    @SerializedName("target_frame")
    private String targetFrameId;

    /**
     * Primitives, so an unset flag reads as false.
     */
    @Expose
    @SerializedName("is_toolbar_hidden")
    private boolean isToolbarHidden;

    @Expose
    @SerializedName("is_close_current_screen")
    private boolean isCloseCurrentScreen;

    /**
     * Web embed and controls for web content.
     */
    @Expose
    @SerializedName("web")
    private BelsatroWebContent web;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    public String getInternalUrl() {
        return internalUrl;
    }

    public String getErrorInternalUrl() {
        return errorInternalUrl;
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getTargetFrameId() {
        return targetFrameId;
    }

    public boolean isToolbarHidden() {
        return isToolbarHidden;
    }

    public boolean isCloseCurrentScreen() {
        return isCloseCurrentScreen;
    }

    public BelsatroWebContent getWeb() {
        return web;
    }

    /**
     * Returns the JSON form of the custom data, or null when none was set.
     */
    public JSONObject getCustomData() {
        if (customData != null) {
            return customData.getJSON();
        }
        return null;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }
}
