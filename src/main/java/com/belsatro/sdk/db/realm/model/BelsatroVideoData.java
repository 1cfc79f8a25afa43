/*
 * Describes one video for the Realm store: where it plays from (url or embed), its thumbnail,
 * style and duration, up to four ad slots and optional custom JSON, each filled by Gson from the
 * JSON key in its annotation. Static helpers look up a stored video by videoId, parse JSON through
 * BelsatroRealm's shared Gson parser, and test whether an instance is playable. The thumbnail
 * doubles as the ImageIdentifierInterface image, and ImageChooser is handed this object. Public
 * getters and setters route through the realmGet$/realmSet$ accessors so a managed proxy can
 * override them.
 */
package com.belsatro.sdk.db.realm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.JsonElement;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_BelsatroVideoDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import com.belsatro.sdk.db.realm.BelsatroRealm;

import org.json.JSONObject;

public class BelsatroVideoData extends RealmObject implements ImageIdentifierInterface, com_belsatro_sdk_db_realm_model_BelsatroVideoDataRealmProxyInterface {

    private static final String TAG = "BelsatroVideoData";

    /**
     * The four ad slots each hold a separate AdData, taken from ad_midroll, ad_pause, ad_postroll
     * and ad_preroll; a slot stays null when the JSON omits its key.
     */
    @Expose
    @SerializedName("ad_midroll")
    private AdData adMidrollData;
    @Expose
    @SerializedName("ad_pause")
    private AdData adPauseData;
    @Expose
    @SerializedName("ad_postroll")
    private AdData adPostrollData;
    @Expose
    @SerializedName("ad_preroll")
    private AdData adPrerollData;
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;
    /**
     * Stored as a plain int, so a missing "duration" key leaves it at 0 rather than null.
     */
    @Expose
    @SerializedName("duration")
    private int duration;
    @Expose
    @SerializedName("embed")
    private String embed;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("style")
    private BelsatroStyle style;
    @Expose
    @SerializedName("thumbnail")
    private BelsatroImageData thumbnail;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("video_id")
    private String videoId;

    public BelsatroVideoData() {
        // Object-context injection runs only for managed proxy instances; an unmanaged video
        // created with new skips it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns RealmQueryHelper.findFirst's result for the first stored video whose videoId (JSON
     * "video_id") equals videoId.
     */
    public static BelsatroVideoData getSingleVideo(Realm realm, String videoId) {
        return RealmQueryHelper.findFirst(realm, BelsatroVideoData.class, "videoId", videoId);
    }

    /**
     * Returns true for a non-null video with a non-empty url or a non-empty embed.
     * TextUtils.isEmpty counts both null and "" as empty, so url=null with embed="<iframe>" yields
     * true, while url="" with embed=null yields false. The null check comes first so the getters
     * are never called on a null reference.
     */
    public static boolean isVideo(BelsatroVideoData videoData) {
        return videoData != null
                && (!TextUtils.isEmpty(videoData.getUrl())
                || !TextUtils.isEmpty(videoData.getEmbed()));
    }

    /**
     * Parses json with the shared Gson parser into a new BelsatroVideoData; the method itself does
     * not write the result into any realm.
     */
    public static BelsatroVideoData readData(JsonElement json) {
        return BelsatroRealm.getGsonParser().fromJson(json, BelsatroVideoData.class);
    }

    /**
     * Performs the same parse as readData, running the shared Gson parser on videoJson and
     * returning the fromJson result directly.
     */
    public static BelsatroVideoData readSingleVideo(Realm realm, JsonElement videoJson) {
        return BelsatroRealm.getGsonParser().fromJson(videoJson, BelsatroVideoData.class);
    }

    public AdData getAdMidroll() {
        return realmGet$adMidrollData();
    }

    public AdData getAdPause() {
        return realmGet$adPauseData();
    }

    public AdData getAdPostroll() {
        return realmGet$adPostrollData();
    }

    public AdData getAdPreroll() {
        return realmGet$adPrerollData();
    }

    /**
     * Returns null when no custom_data was stored; otherwise returns whatever
     * BelsatroCustomData.getJSON produces.
     */
    public JSONObject getCustomData() {
        if (realmGet$customData() != null) {
            return realmGet$customData().getJSON();
        } else {
            return null;
        }
    }

    public int getDuration() {
        return realmGet$duration();
    }

    public String getEmbed() {
        return realmGet$embed();
    }

    /**
     * Satisfies ImageIdentifierInterface with the thumbnail, so the image reported for a video is
     * always its thumbnail.
     */
    @Override
    public BelsatroImageData getImage() {
        return getThumbnail();
    }

    @Override
    public ImageChooser getImageChooser() {
        // Each call builds a new ImageChooser around this object without an explicit size; the
        // sized overload at the end of the class passes imageSize along.
        return new ImageChooser(this);
    }

    @Override
    public String getImageKey() {
        // Null-safe delegation: a video without a thumbnail has no image key, and this returns
        // null instead of throwing.
        if (realmGet$thumbnail() != null) {
            return realmGet$thumbnail().getImageKey();
        } else {
            return null;
        }
    }

    public String getSource() {
        return realmGet$source();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public BelsatroImageData getThumbnail() {
        return realmGet$thumbnail();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getType() {
        return realmGet$type();
    }

    public String getUrl() {
        return realmGet$url();
    }

    public void setAdMidroll(AdData adMidrollData) {
        realmSet$adMidrollData(adMidrollData);
    }

    public void setAdPause(AdData adPauseData) {
        realmSet$adPauseData(adPauseData);
    }

    public void setAdPostroll(AdData adPostrollData) {
        realmSet$adPostrollData(adPostrollData);
    }

    public void setAdPreroll(AdData adPrerollData) {
        realmSet$adPrerollData(adPrerollData);
    }

    public void setCustomData(BelsatroCustomData customData) {
        realmSet$customData(customData);
    }

    public void setDuration(int duration) {
        realmSet$duration(duration);
    }

    public void setEmbed(String embed) {
        realmSet$embed(embed);
    }

    public void setSource(String source) {
        realmSet$source(source);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setThumbnail(BelsatroImageData thumbnail) {
        realmSet$thumbnail(thumbnail);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    /**
     * Unmanaged accessor pair that returns and sets the field directly; getAdMidroll and
     * setAdMidroll call these so a managed proxy's overrides take effect.
     */
    @Override
    public AdData realmGet$adMidrollData() {
        return this.adMidrollData;
    }

    @Override
    public void realmSet$adMidrollData(AdData adMidrollData) {
        this.adMidrollData = adMidrollData;
    }

    @Override
    public AdData realmGet$adPauseData() {
        return this.adPauseData;
    }

    @Override
    public void realmSet$adPauseData(AdData adPauseData) {
        this.adPauseData = adPauseData;
    }

    @Override
    public AdData realmGet$adPostrollData() {
        return this.adPostrollData;
    }

    @Override
    public void realmSet$adPostrollData(AdData adPostrollData) {
        this.adPostrollData = adPostrollData;
    }

    @Override
    public AdData realmGet$adPrerollData() {
        return this.adPrerollData;
    }

    @Override
    public void realmSet$adPrerollData(AdData adPrerollData) {
        this.adPrerollData = adPrerollData;
    }

    @Override
    public BelsatroCustomData realmGet$customData() {
        return this.customData;
    }

    @Override
    public void realmSet$customData(BelsatroCustomData customData) {
        this.customData = customData;
    }

    @Override
    public int realmGet$duration() {
        return this.duration;
    }

    @Override
    public void realmSet$duration(int duration) {
        this.duration = duration;
    }

    @Override
    public String realmGet$embed() {
        return this.embed;
    }

    @Override
    public void realmSet$embed(String embed) {
        this.embed = embed;
    }

    @Override
    public String realmGet$source() {
        return this.source;
    }

    @Override
    public void realmSet$source(String source) {
        this.source = source;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return this.style;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public BelsatroImageData realmGet$thumbnail() {
        return this.thumbnail;
    }

    @Override
    public void realmSet$thumbnail(BelsatroImageData thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$type() {
        return this.type;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public String realmGet$url() {
        return this.url;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize imageSize) {
        return new ImageChooser(this, imageSize);
    }
}
