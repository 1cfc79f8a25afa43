/*
 * Holds one map's settings as a Realm object that Gson fills from JSON, each field under the name
 * in its SerializedName. read turns a JsonReader into an instance, and logs and returns null when
 * parsing fails. The list and custom-data getters hand back non-null or converted values, so
 * callers need no null checks of their own.
 */
package com.belsatro.sdk.db.realm.model.map;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

/**
 * A map: where it starts, its controls, look and search shortcuts. Its markers are stored apart
 * (BelsatroMapMarkerData, by mapKey).
 */
public class BelsatroMapData extends RealmObject {

    /**
     * Log tag that read uses when parsing fails.
     */
    private static final String TAG = "BelsatroMapData";

    /**
     * Realm primary key: at most one map per key can be stored, and markers name their map by this
     * value.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("image")
    private BelsatroImageData imageData;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    @Expose
    @SerializedName("start_point")
    private BelsatroMapPoint startPoint;

    @Expose
    @SerializedName("controls")
    private BelsatroMapControlData controls;

    /**
     * Starts empty, but setSearchHelp(null) can still leave it null, which is why getSearchHelp
     * checks.
     */
    @Expose
    @SerializedName("search_help")
    private RealmList<BelsatroSearchHelp> searchHelp = new RealmList<>();

    /**
     * Key of the first marker page.
     */
    @Expose
    @SerializedName("next")
    private String next;

    /**
     * May hold top_text, shown above the map.
     */
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    /**
     * Parses one map object from the reader. Returns null when the JSON is not a map.
     */
    public static BelsatroMapData read(JsonReader reader) {
        try {
            // Gson's syntax and I/O errors are both JsonParseException subclasses, so malformed or
            // truncated input ends in the catch below.
            return BelsatroRealm.getGsonParser().fromJson(reader, BelsatroMapData.class);
        } catch (JsonParseException e) {
            QLog.w(e, TAG, "Unable to read map data");
            // Null stands for any parse failure; the cause is only in the log.
            return null;
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageData(BelsatroImageData imageData) {
        this.imageData = imageData;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;
    }

    public BelsatroMapPoint getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(BelsatroMapPoint startPoint) {
        this.startPoint = startPoint;
    }

    public BelsatroMapControlData getControls() {
        return controls;
    }

    public void setControls(BelsatroMapControlData controls) {
        this.controls = controls;
    }

    /**
     * Never null: callers iterate it directly.
     */
    public RealmList<BelsatroSearchHelp> getSearchHelp() {
        // The fallback is a new unmanaged list that belongs to no map, so items added to it are
        // lost; store a list through setSearchHelp instead.
        return searchHelp != null ? searchHelp : new RealmList<>();
    }

    public void setSearchHelp(RealmList<BelsatroSearchHelp> searchHelp) {
        this.searchHelp = searchHelp;
    }

    public void setNext(String next) {
        this.next = next;
    }

    /**
     * The custom data as JSON, or null when there is none.
     */
    public JSONObject getCustomData() {
        // Conversion is left to BelsatroCustomData.getJSON; an absent custom_data gives null, not
        // an empty object.
        return customData != null ? customData.getJSON() : null;
    }
}
