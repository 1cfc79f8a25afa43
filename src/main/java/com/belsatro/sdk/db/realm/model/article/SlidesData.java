package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Realm model for the settings of a "slides_stack" article field.
 */
public class SlidesData extends RealmObject {

    /**
     * Whether the page indicator balls are shown.
     */
    @Expose
    @SerializedName("show_balls")
    private boolean showBalls;

    /**
     * Auto-scroll interval in milliseconds; 0 lets the view use its default.
     */
    @Expose
    @SerializedName("duration")
    private int duration;

    public SlidesData() {
    }

    public boolean isShowBalls() {
        return showBalls;
    }

    public int getDuration() {
        return duration;
    }
}
