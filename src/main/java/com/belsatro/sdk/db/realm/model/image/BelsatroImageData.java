package com.belsatro.sdk.db.realm.model.image;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one image of the backend, identified by its key. Models that show an image hold
 * one of these; the same key always means the same stored image.
 */
public class BelsatroImageData extends RealmObject implements ImageIdentifierInterface {

    @PrimaryKey
    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Width divided by height; 0 when the backend did not give it.
     */
    @Expose
    @SerializedName("ratio")
    private double ratio;

    /**
     * Whether the image has transparent parts (an icon), so it can be tinted.
     */
    @Expose
    @SerializedName("alpha")
    private boolean alpha;

    public BelsatroImageData() {
    }

    /**
     * The stored image with the given key, or null when none is stored.
     */
    public static BelsatroImageData getImage(Realm realm, String key) {
        return realm.where(BelsatroImageData.class).equalTo("key", key).findFirst();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public double getRatio() {
        return ratio;
    }

    public boolean hasAlpha() {
        return alpha;
    }

    /**
     * An image stands for itself.
     */
    @Override
    public BelsatroImageData getImage() {
        return this;
    }

    @Override
    public String getImageKey() {
        return key;
    }
}
