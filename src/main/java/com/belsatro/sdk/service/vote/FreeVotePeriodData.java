package com.belsatro.sdk.service.vote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * The user's free votes in the current renewal period of a contest that renews free votes: one
 * row for the whole contest (key "contestKey/") and one per participant
 * (key "contestKey/participantKey"). Kept on the device only, by {@link BelsatroVoteService}.
 */
public class FreeVotePeriodData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    /**
     * When the last free vote of the period was given; the period ends a cooldown or a renewal
     * time after it.
     */
    @Expose
    @SerializedName("last_free_vote_time")
    private Date lastFreeVoteTime;

    /**
     * Free votes given in the period.
     */
    @Expose
    @SerializedName("free_count")
    private int freeCount;

    public FreeVotePeriodData() {
    }

    FreeVotePeriodData(String key) {
        this.key = key;
    }

    Date getLastFreeVoteTime() {
        return lastFreeVoteTime;
    }

    void setLastFreeVoteTime(Date lastFreeVoteTime) {
        this.lastFreeVoteTime = lastFreeVoteTime;
    }

    int getFreeCount() {
        return freeCount;
    }

    void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }
}
