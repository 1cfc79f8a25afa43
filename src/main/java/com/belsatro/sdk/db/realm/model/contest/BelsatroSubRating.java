package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * The user's own votes for one sub-rating of a participant, e.g. 4 votes for sub-rating "voice".
 */
public class BelsatroSubRating extends RealmObject {

    /**
     * Id of the sub-rating, matching {@link BelsatroSubRatingConfig#getSubratingId()}.
     */
    @Expose
    @SerializedName("subrating_id")
    private String subratingId;

    /**
     * Votes given, between 0 and the config's max votes.
     */
    @Expose
    @SerializedName("value")
    private int value;

    public String getSubratingId() {
        return subratingId;
    }

    public int getValue() {
        return value;
    }
}
