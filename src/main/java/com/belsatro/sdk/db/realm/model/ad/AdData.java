/*
 * Stores one ad as a Realm object keyed by adKey, with its placement, positions, start and end
 * dates, frequency and per-user count, plus whichever content it carries: AdMob settings, an
 * article, an image, a video, navigation or custom JSON. Gson fills the annotated fields from the
 * JSON keys. internalUpdateTime is stamped in the constructor, then read and replaced through the
 * DataUpdateInterface getter and setter. getAd fetches a stored ad by key, and the nested
 * AdPosition and AdType interfaces hold string constants. Public accessors go through
 * realmGet$/realmSet$ so managed proxies can override them.
 */
package com.belsatro.sdk.db.realm.model.ad;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_belsatro_sdk_db_realm_model_ad_AdDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONObject;

public class AdData extends RealmObject implements DataUpdateInterface, com_belsatro_sdk_db_realm_model_ad_AdDataRealmProxyInterface {

    /**
     * Realm primary key: two AdData objects with the same ad_key cannot both be stored, so a
     * lookup by adKey finds at most one match.
     */
    @PrimaryKey
    @SerializedName("ad_key")
    private String adKey;
    /**
     * AdMob settings are a nested AdMobData holding format and id strings; that class has no
     * primary key of its own.
     */
    @SerializedName("admob_android")
    private AdMobData adMobAndroid;
    @SerializedName("article")
    private BelsatroArticleData article;
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;
    /**
     * start and end are java.util.Date values, converted by whichever Gson instance reads this
     * class.
     */
    @SerializedName("end")
    private Date end;
    /**
     * frequency and showPerUser are plain ints, so a missing JSON key leaves each at 0; this class
     * gives neither any further meaning.
     */
    @SerializedName("frequency")
    private int frequency;
    @SerializedName("image")
    private BelsatroImageData image;
    private Date internalUpdateTime;
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;
    @SerializedName("placement")
    private String placement;
    /**
     * Realm list of Integer values taken from the JSON array "positions"; it stays null when the
     * key is absent.
     */
    @SerializedName("positions")
    private RealmList<Integer> positions;
    @SerializedName("show_per_user")
    private int showPerUser;
    @SerializedName("start")
    private Date start;
    @SerializedName("style")
    private BelsatroStyle style;
    @SerializedName("title")
    private String title;
    @SerializedName("type")
    private String type;
    /**
     * A video ad reuses BelsatroVideoData, which itself holds four AdData slots, so ads and videos
     * can reference each other.
     */
    @SerializedName("video")
    private BelsatroVideoData video;

    public AdData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Every construction stamps the current time from BelsatroUtil.time(). The value shows
        // when this instance was created until setInternalUpdateTime replaces it.
        realmSet$internalUpdateTime(BelsatroUtil.time().getDateNow());
    }

    /**
     * Returns RealmQueryHelper.findFirst's result for the stored ad whose adKey (JSON "ad_key")
     * equals adKey.
     */
    public static AdData getAd(Realm realm, String adKey) {
        // The field name passed is "adKey", the Java field name that Realm queries use, not the
        // JSON key "ad_key".
        return RealmQueryHelper.findFirst(realm, AdData.class, "adKey", adKey);
    }

    public AdMobData getAdMobAndroid() {
        return realmGet$adMobAndroid();
    }

    public BelsatroArticleData getArticle() {
        return realmGet$article();
    }

    /**
     * Returns null when no custom_data is present; otherwise returns the JSONObject from
     * BelsatroCustomData.getJSON.
     */
    public JSONObject getCustomData() {
        if (realmGet$customData() != null) {
            return realmGet$customData().getJSON();
        } else {
            return null;
        }
    }

    public Date getEnd() {
        return realmGet$end();
    }

    public int getFrequency() {
        return realmGet$frequency();
    }

    public BelsatroImageData getImage() {
        return realmGet$image();
    }

    /**
     * DataUpdateInterface getter for the constructor's timestamp; passing null to
     * setInternalUpdateTime would make this return null.
     */
    @Override
    public Date getInternalUpdateTime() {
        return realmGet$internalUpdateTime();
    }

    public BelsatroNavigationData getNavigation() {
        return realmGet$navigation();
    }

    public String getPlacement() {
        return realmGet$placement();
    }

    /**
     * On an unmanaged instance this returns the stored list object itself, so changes to it alter
     * this ad's positions.
     */
    public RealmList<Integer> getPositions() {
        return realmGet$positions();
    }

    public int getShowPerUser() {
        return realmGet$showPerUser();
    }

    public Date getStart() {
        return realmGet$start();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public String getType() {
        return realmGet$type();
    }

    public BelsatroVideoData getVideo() {
        return realmGet$video();
    }

    public void setAdMobAndroid(AdMobData adMobAndroid) {
        realmSet$adMobAndroid(adMobAndroid);
    }

    public void setArticle(BelsatroArticleData article) {
        realmSet$article(article);
    }

    public void setCustomData(BelsatroCustomData customData) {
        realmSet$customData(customData);
    }

    public void setEnd(Date end) {
        realmSet$end(end);
    }

    public void setFrequency(int frequency) {
        realmSet$frequency(frequency);
    }

    public void setImage(BelsatroImageData image) {
        realmSet$image(image);
    }

    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        // Overwrites the constructor's stamp; callers choose when an ad counts as updated.
        realmSet$internalUpdateTime(internalUpdateTime);
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        realmSet$navigation(navigation);
    }

    public void setPlacement(String placement) {
        realmSet$placement(placement);
    }

    public void setPositions(RealmList<Integer> positions) {
        realmSet$positions(positions);
    }

    public void setShowPerUser(int showPerUser) {
        realmSet$showPerUser(showPerUser);
    }

    public void setStart(Date start) {
        realmSet$start(start);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public void setVideo(BelsatroVideoData video) {
        realmSet$video(video);
    }

    /**
     * Unmanaged accessor that reads the field; a managed proxy overrides it to read the stored
     * object instead.
     */
    @Override
    public AdMobData realmGet$adMobAndroid() {
        return this.adMobAndroid;
    }

    @Override
    public void realmSet$adMobAndroid(AdMobData adMobAndroid) {
        this.adMobAndroid = adMobAndroid;
    }

    @Override
    public BelsatroArticleData realmGet$article() {
        return this.article;
    }

    @Override
    public void realmSet$article(BelsatroArticleData article) {
        this.article = article;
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
    public Date realmGet$end() {
        return this.end;
    }

    @Override
    public void realmSet$end(Date end) {
        this.end = end;
    }

    @Override
    public int realmGet$frequency() {
        return this.frequency;
    }

    @Override
    public void realmSet$frequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public BelsatroImageData realmGet$image() {
        return this.image;
    }

    @Override
    public void realmSet$image(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public Date realmGet$internalUpdateTime() {
        return this.internalUpdateTime;
    }

    @Override
    public void realmSet$internalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public BelsatroNavigationData realmGet$navigation() {
        return this.navigation;
    }

    @Override
    public void realmSet$navigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    @Override
    public String realmGet$placement() {
        return this.placement;
    }

    @Override
    public void realmSet$placement(String placement) {
        this.placement = placement;
    }

    /**
     * Declared with the raw RealmList type; getPositions and setPositions supply the Integer
     * element type.
     */
    @Override
    public RealmList realmGet$positions() {
        return this.positions;
    }

    @Override
    public void realmSet$positions(RealmList positions) {
        this.positions = positions;
    }

    @Override
    public int realmGet$showPerUser() {
        return this.showPerUser;
    }

    @Override
    public void realmSet$showPerUser(int showPerUser) {
        this.showPerUser = showPerUser;
    }

    @Override
    public Date realmGet$start() {
        return this.start;
    }

    @Override
    public void realmSet$start(Date start) {
        this.start = start;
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
    public BelsatroVideoData realmGet$video() {
        return this.video;
    }

    @Override
    public void realmSet$video(BelsatroVideoData video) {
        this.video = video;
    }

    /**
     * String constants for ad placement; interface fields are implicitly public static final, so
     * they are read as AdPosition.TOP without an instance.
     */
    public interface AdPosition {
        String BOTTOM = "bottom";
        String OVER = "over";
        String TOP = "top";
    }

    /**
     * String constants for ad kinds; article, image and video share names with content fields of
     * this class, and admob matches the adMobAndroid field.
     */
    public interface AdType {
        String ADMOB = "admob";
        String ARTICLE = "article";
        String CUSTOM = "custom";
        String IMAGE = "image";
        String VIDEO = "video";
    }

}
