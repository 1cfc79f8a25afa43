package com.belsatro.sdk.db.realm.model.image;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmSet;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for a user's own images, as fetched page by page (FetchMyImages). listID is the
 * user key.
 */
public class BelsatroImageList extends RealmObject {

    @PrimaryKey
    @Expose
    @SerializedName("list_id")
    private String listID;

    @Expose
    @SerializedName("images")
    private RealmSet<BelsatroImageData> images;

    /**
     * Token of the next page; null when there is no further page.
     */
    @Expose
    @SerializedName("next_token")
    private String nextToken;

    /**
     * Set locally on every fetch.
     */
    private Date internalUpdateTime;

    public BelsatroImageList() {
    }

    /**
     * The stored list of the given user, or null when none is stored.
     */
    public static BelsatroImageList getImageList(Realm realm, String listID) {
        return realm.where(BelsatroImageList.class).equalTo("listID", listID).findFirst();
    }

    public void setListID(String listID) {
        this.listID = listID;
    }

    public RealmSet<BelsatroImageData> getImages() {
        return images;
    }

    public void setImages(RealmSet<BelsatroImageData> images) {
        this.images = images;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setInternalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }
}
