package com.belsatro.sdk.db.realm.model.app;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroContentFragmentAdapter;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.LinkEngine;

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

    /**
     * How the item looks as a button (BelsatroButtonConfig): its label, its icon, the icon shown
     * while it is selected, and its style. Each may be null.
     */
    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("alt_image")
    private BelsatroImageData altImage;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Navigation that replaces this one on Android; see {@link #checkAltNavigation()}.
     */
    @Expose
    @SerializedName("alt_android")
    private BelsatroAltAndroidNaviData altAndroid;

    /**
     * View id of the frame that shows navigation content. The screen layout has one content
     * frame, so every target frame, null included, is the main fragment frame.
     */
    public static int getTargetFrameID(String targetFrame) {
        return R.id.belsatro_screen_main_fragment;
    }

    /**
     * Makes the content fragment for the internal url in data. When none can be made, the url
     * under "intent_error_internal_url" is tried instead, once; data is updated with the url used.
     *
     * @return the fragment, or null when neither url gives one
     */
    public static BelsatroContentFragment getTargetFrame(Context context, Bundle data) {
        LinkEngine link = new LinkEngine(data);
        BelsatroContentFragment fragment = BelsatroContentFragmentAdapter.makeContentFragment(context, link.getType(), data);
        String errorUrl = data.getString("intent_error_internal_url");
        if (fragment == null && !CTextUtils.isEmpty(errorUrl)) {
            data.putString("intent_error_internal_url", null);
            data.putString("intent_internal_url", errorUrl);
            new LinkEngine(errorUrl).updateDataFromUrl(data);
            return getTargetFrame(context, data);
        }
        return fragment;
    }

    /**
     * Logs an analytics event for opening an internal url: the event is the url's content type,
     * with the given key, or the url's key when key is null.
     */
    public static void analyticsInternalUrl(String internalUrl, String key, String action) {
        if (CTextUtils.isEmpty(internalUrl)) return;
        LinkEngine link = new LinkEngine(internalUrl);
        if (CTextUtils.isEmpty(link.getType())) return;
        BelsatroAnalytic.event(link.getType())
                .addData("key", key != null ? key : link.getKey())
                .setAction(action)
                .log();
    }

    /**
     * The navigation to use on Android: without an alternative, this one. With one, its navi when
     * this app's version is at least the alternative's version (or it names none), otherwise its
     * fallback; this one again when the chosen item is missing.
     */
    public BelsatroNavigationData checkAltNavigation() {
        if (altAndroid == null) return this;
        String version = altAndroid.getVersion();
        boolean supported = CTextUtils.isEmpty(version)
                || compareVersions(BelsatroSettings.config().getVersionName(), version) >= 0;
        BelsatroNavigationData alt = supported ? altAndroid.getNavi() : altAndroid.getFallback();
        return alt != null ? alt : this;
    }

    /**
     * Opens this item's content as its own content, outside the current screen's frames.
     */
    public void navigateToScreen() {
        new OnBelsatroContentClick().setData(this).openContent();
    }

    /**
     * Compares dotted version names part by part as numbers, so "1.10" is after "1.9". A missing
     * part counts as 0, and a part counts as its leading digits ("3-beta" as 3).
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try {
            return Integer.parseInt(parts[i].trim().replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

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

    public String getText() {
        return text;
    }

    /**
     * The item's image as a button icon (e.g. the share button).
     */
    public BelsatroImageData getIcon() {
        return image;
    }

    /**
     * A click that opens this item.
     */
    public OnBelsatroContentClick getOnBelsatroClickListener() {
        return new OnBelsatroContentClick().setData(this);
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroImageData getAltImage() {
        return altImage;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }
}
