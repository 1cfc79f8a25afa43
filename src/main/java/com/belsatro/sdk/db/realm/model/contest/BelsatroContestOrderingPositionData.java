package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * One ranked place of an ordering contest: the participant put there gets {@link #getVotes()}
 * votes. Title (e.g. "1st") and icon label the place; without a title the vote count is shown.
 */
public class BelsatroContestOrderingPositionData extends RealmObject {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("votes")
    private int votes;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Replaces the ordering's shared position icon for this place.
     */
    @Expose
    @SerializedName("icon")
    private BelsatroImageData icon;

    public String getTitle() {
        return title;
    }

    public int getVotes() {
        return votes;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public BelsatroImageData getIcon() {
        return icon;
    }
}
