package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Setup of an ordering contest: the ranked places, in order (index 0 is the top place), their
 * shared style and icon, and whether the order is sent with a submit button.
 */
public class BelsatroContestOrderingData extends RealmObject {

    @Expose
    @SerializedName("positions")
    private RealmList<BelsatroContestOrderingPositionData> positions;

    @Expose
    @SerializedName("position_style")
    private BelsatroStyle positionStyle;

    @Expose
    @SerializedName("position_icon")
    private BelsatroImageData positionIcon;

    /**
     * With a submit button the order is sent from it and sharing moves to the toolbar.
     */
    @Expose
    @SerializedName("submit_button")
    private boolean submitButton;

    /**
     * Never null; an ordering without places gives an empty list.
     */
    public RealmList<BelsatroContestOrderingPositionData> getPositions() {
        return positions != null ? positions : new RealmList<>();
    }

    public BelsatroStyle getPositionStyle() {
        return positionStyle;
    }

    public BelsatroImageData getPositionIcon() {
        return positionIcon;
    }

    public boolean isSubmitButton() {
        return submitButton;
    }
}
