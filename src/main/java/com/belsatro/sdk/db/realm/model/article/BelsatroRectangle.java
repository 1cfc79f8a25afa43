package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Realm model for the four sides of a margin or padding, in dp. A side that is not given is 0.
 */
public class BelsatroRectangle extends RealmObject {

    @Expose
    @SerializedName("left")
    private int left;

    @Expose
    @SerializedName("top")
    private int top;

    @Expose
    @SerializedName("right")
    private int right;

    @Expose
    @SerializedName("bottom")
    private int bottom;

    public BelsatroRectangle() {
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
