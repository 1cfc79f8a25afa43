package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Vote limits of one kind (free or paid) in a contest. A limit of -1 means no limit; a contest
 * limit of 0 or less leaves only the per-participant limit.
 */
public class BelsatroVoteLimitConfig extends RealmObject {

    /**
     * Votes of this kind one user may give in the whole contest.
     */
    @Expose
    @SerializedName("max_contest")
    private int maxContest;

    /**
     * Votes of this kind one user may give to one participant.
     */
    @Expose
    @SerializedName("max_participant")
    private int maxParticipant;

    public int getMaxContest() {
        return maxContest;
    }

    public int getMaxParticipant() {
        return maxParticipant;
    }
}
