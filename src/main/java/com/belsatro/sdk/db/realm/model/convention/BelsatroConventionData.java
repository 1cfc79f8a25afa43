/*
 * Realm model of a convention programme, filled by Gson from the fields marked @Expose and stored
 * under its key. It holds the days, venues and search shortcuts as Realm lists, beside the style,
 * the background image and the custom settings. The constructor stamps internalUpdateTime with the
 * current time. The DataUpdateInterface getter and setter let other code read that stamp or
 * replace it.
 */
package com.belsatro.sdk.db.realm.model.convention;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.DataUpdateInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A convention programme: its days, venues, search shortcuts and look. The time slots are stored
 * apart (BelsatroTimeSlotData, by conventionKey).
 */
public class BelsatroConventionData extends RealmObject implements DataUpdateInterface {

    /**
     * Primary key, so at most one convention per key is stored.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Tiled as the timeline background.
     */
    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    /**
     * May hold is_list_open_default, is_top_controls_enabled and list_default_mode.
     */
    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    /**
     * Starts as an empty list, so getDays returns an empty list rather than null when the JSON has
     * no days field; the venues list below works the same way.
     */
    @Expose
    @SerializedName("days")
    private RealmList<BelsatroConventionDayData> days = new RealmList<>();

    @Expose
    @SerializedName("venues")
    private RealmList<BelsatroVenueData> venues = new RealmList<>();

    /**
     * Unlike days and venues, this list has no initializer, so getSearchHelps returns null when
     * the JSON leaves search_helps out.
     */
    @Expose
    @SerializedName("search_helps")
    private RealmList<BelsatroSearchHelp> searchHelps;

    /**
     * Time this data was last updated locally; null makes the view fetch the time slots again.
     */
    private Date internalUpdateTime;

    /**
     * Gson builds parsed objects through this no-argument constructor, so each convention read
     * from JSON carries the time it was read.
     */
    public BelsatroConventionData() {
        this.internalUpdateTime = BelsatroUtil.time().getDateNow();
    }

    public String getKey() {
        return key;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroCustomData getCustomData() {
        return customData;
    }

    public RealmList<BelsatroConventionDayData> getDays() {
        return days;
    }

    public RealmList<BelsatroVenueData> getVenues() {
        return venues;
    }

    public RealmList<BelsatroSearchHelp> getSearchHelps() {
        return searchHelps;
    }

    @Override
    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    /**
     * On a Realm-managed object this must run inside a write transaction, as with any managed
     * field.
     */
    @Override
    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
