package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One sub-rating of a rating contest (e.g. "voice", "style"), with its share of the votes.
 */
public class BelsatroSubRatingConfig extends RealmObject {

    @Expose
    @SerializedName("subrating_id")
    private String subratingId;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * Votes a full rating of this sub-rating is worth; the configs of a contest may differ.
     */
    @Expose
    @SerializedName("max_votes")
    private int maxVotes;

    public String getSubratingId() {
        return subratingId;
    }

    public String getTitle() {
        return title;
    }

    public int getMaxVotes() {
        return maxVotes;
    }
}
