package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for a linear background gradient (BelsatroStyle's bg_gradient), drawn by the view
 * helpers' setBackgroundGradient(style).
 */
public class BelsatroGradient extends RealmObject {

    /**
     * The colours as hex strings, from start to end.
     */
    @Expose
    @SerializedName("colors")
    private RealmList<String> colors;

    /**
     * Direction of the gradient in degrees: 0 runs left to right, 90 bottom to top.
     */
    @Expose
    @SerializedName("angle")
    private int angle;

    public BelsatroGradient() {
    }

    public RealmList<String> getColors() {
        return colors;
    }

    public int getAngle() {
        return angle;
    }
}
