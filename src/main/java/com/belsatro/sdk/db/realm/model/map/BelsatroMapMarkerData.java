package com.belsatro.sdk.db.realm.model.map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.activity.favourite.BelsatroFavouriteType;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One element of a map, linked to its map by mapKey. type is "point", "circle", "polyline" or
 * "polygon"; a point and a circle use the first of points, the others all of them in order.
 * Queries use the field names key, mapKey, title, description and searchTerms.
 */
public class BelsatroMapMarkerData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("map_key")
    private String mapKey;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("marker_icon")
    private BelsatroImageData markerIcon;

    @Expose
    @SerializedName("article")
    private BelsatroArticleData article;

    /**
     * A marker with navigation opens its target instead of being selected.
     */
    @Expose
    @SerializedName("navigation")
    private BelsatroNavigationData navigation;

    @Expose
    @SerializedName("points")
    private RealmList<BelsatroMapPoint> points = new RealmList<>();

    /**
     * Circle radius in metres.
     */
    @Expose
    @SerializedName("radius")
    private int radius;

    /**
     * Zoom range in which the marker shows; 0 takes the map's own bound.
     */
    @Expose
    @SerializedName("zoom_min")
    private int zoomMin;

    @Expose
    @SerializedName("zoom_max")
    private int zoomMax;

    @Expose
    @SerializedName("search_terms")
    private RealmList<String> searchTerms;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Part of the cache name of the rendered marker icon, so an edited marker is drawn again.
     */
    @Expose
    @SerializedName("updated")
    private Date updated;

    /**
     * The stored favourite of the marker with this key, or null when it is not a favourite.
     */
    public static BelsatroFavouriteData isFavourite(String key, Realm realm) {
        return realm.where(BelsatroFavouriteData.class)
                .equalTo("type", BelsatroFavouriteType.MAP_MARKER)
                .equalTo("key", key)
                .findFirst();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public void setImage(BelsatroImageData image) {
        this.image = image;
    }

    /**
     * The chooser of the marker's image, or null when it has none.
     */
    public ImageChooser getImageChooser() {
        return image != null ? image.getImageChooser() : null;
    }

    public BelsatroImageData getMarkerIcon() {
        return markerIcon;
    }

    public void setMarkerIcon(BelsatroImageData markerIcon) {
        this.markerIcon = markerIcon;
    }

    public BelsatroArticleData getArticle() {
        return article;
    }

    public void setArticle(BelsatroArticleData article) {
        this.article = article;
    }

    public BelsatroNavigationData getNavigation() {
        return navigation;
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    /**
     * Never null: callers call first() and isEmpty() on it directly.
     */
    public RealmList<BelsatroMapPoint> getPoints() {
        return points != null ? points : new RealmList<>();
    }

    public void setPoints(RealmList<BelsatroMapPoint> points) {
        this.points = points;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(int zoomMin) {
        this.zoomMin = zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(int zoomMax) {
        this.zoomMax = zoomMax;
    }

    public void setSearchTerms(RealmList<String> searchTerms) {
        this.searchTerms = searchTerms;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public Date getUpdated() {
        return updated;
    }
}
