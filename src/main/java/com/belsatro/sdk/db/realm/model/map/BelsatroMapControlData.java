/*
 * Realm model of a map screen's settings, read by Gson from exposed JSON fields. It says which of
 * the map and list views are offered and which opens first, and whether search, the bottom drawer,
 * map movement, zoom and the native toolbar are on. It also holds the zoom bounds and the starting
 * zoom. Every field except the marker navigation flag has a setter, so these settings can also be
 * built in code.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * What the map screen offers: map and/or list view and which one starts, search, bottom drawer,
 * gestures, toolbar and the zoom range. Markers without their own zoom range use this one.
 */
public class BelsatroMapControlData extends RealmObject {

    /**
     * Each boolean here is false when the JSON leaves it out, so a missing flag turns its feature
     * off.
     */
    @Expose
    @SerializedName("is_map_enabled")
    private boolean mapEnabled;

    @Expose
    @SerializedName("is_list_enabled")
    private boolean listEnabled;

    /**
     * "map" or "list".
     */
    @Expose
    @SerializedName("start_mode")
    private String startMode;

    @Expose
    @SerializedName("is_search_enabled")
    private boolean searchEnabled;

    @Expose
    @SerializedName("is_bottom_drawer")
    private boolean bottomDrawer;

    /**
     * Whether the bottom drawer offers navigation to the marker in Google Maps.
     */
    @Expose
    @SerializedName("is_marker_native_navigation_link")
    private boolean markerNativeNavigationLink;

    @Expose
    @SerializedName("is_map_move_enabled")
    private boolean mapMoveEnabled;

    @Expose
    @SerializedName("is_native_toolbar")
    private boolean nativeToolbar;

    @Expose
    @SerializedName("is_zoom_enabled")
    private boolean zoomEnabled;

    /**
     * The zoom values are 0 when missing. No order is enforced among them: min 5, start 3, max 2
     * is stored exactly as given.
     */
    @Expose
    @SerializedName("zoom_min")
    private int zoomMin;

    @Expose
    @SerializedName("zoom_max")
    private int zoomMax;

    @Expose
    @SerializedName("zoom_start")
    private int zoomStart;

    public boolean isMapEnabled() {
        return mapEnabled;
    }

    /**
     * On a managed object each setter needs an open Realm write transaction; on an unmanaged
     * object it changes only the Java field.
     */
    public void setMapEnabled(boolean mapEnabled) {
        this.mapEnabled = mapEnabled;
    }

    public boolean isListEnabled() {
        return listEnabled;
    }

    public void setListEnabled(boolean listEnabled) {
        this.listEnabled = listEnabled;
    }

    public String getStartMode() {
        return startMode;
    }

    /**
     * Any string is accepted, and nothing here ties it to the enabled views. For example, "list"
     * can be stored while listEnabled is false.
     */
    public void setStartMode(String startMode) {
        this.startMode = startMode;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public boolean isBottomDrawer() {
        return bottomDrawer;
    }

    public void setBottomDrawer(boolean bottomDrawer) {
        this.bottomDrawer = bottomDrawer;
    }

    /**
     * There is no setter for this flag, so unlike the others it can only come from the JSON.
     */
    public boolean getIsMarkerNativeNavigationLink() {
        return markerNativeNavigationLink;
    }

    public boolean isMapMoveEnabled() {
        return mapMoveEnabled;
    }

    public void setMapMoveEnabled(boolean mapMoveEnabled) {
        this.mapMoveEnabled = mapMoveEnabled;
    }

    public boolean isNativeToolbar() {
        return nativeToolbar;
    }

    public void setNativeToolbar(boolean nativeToolbar) {
        this.nativeToolbar = nativeToolbar;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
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

    public int getZoomStart() {
        return zoomStart;
    }

    public void setZoomStart(int zoomStart) {
        this.zoomStart = zoomStart;
    }
}
