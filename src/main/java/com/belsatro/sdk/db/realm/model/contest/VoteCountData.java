package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Vote counts of one participant or of a whole contest: everyone's votes, the number of voters,
 * the user's own votes and the user's ordering position.
 */
public class VoteCountData extends RealmObject {

    /**
     * Key of the participant or contest these counts belong to. Counts are stored as their own
     * rows (the ordering and swipe screens update them with copyToRealmOrUpdate), so the reader
     * must fill it in when the JSON leaves it out.
     */
    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("total_vote_count")
    private long totalVoteCount;

    @Expose
    @SerializedName("unique_voter_count")
    private long uniqueVoterCount;

    /**
     * The user's ranking position in an ordering contest, 0 based.
     */
    @Expose
    @SerializedName("position")
    private int position;

    @Expose
    @SerializedName("my_votes")
    private BelsatroMyVotes myVotes;

    /**
     * When these counts were read; set locally, never from JSON.
     */
    private Date internalUpdateTime;

    /**
     * Counts read from JSON are stamped with the current time.
     */
    public VoteCountData() {
        this.internalUpdateTime = BelsatroUtil.time().getDateNow();
    }

    /**
     * Empty counts for the given owner, standing in while none were read; never stamped, so they
     * count as outdated.
     */
    VoteCountData(String key) {
        this.key = key;
    }

    public long getTotalVoteCount() {
        return totalVoteCount;
    }

    public void setTotalVoteCount(long totalVoteCount) {
        this.totalVoteCount = totalVoteCount;
    }

    public long getUniqueVoterCount() {
        return uniqueVoterCount;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Never null: without stored votes an empty {@link BelsatroMyVotes} is returned, which callers
     * may fill and hand back through {@link #setMyVotes(BelsatroMyVotes)}.
     */
    public BelsatroMyVotes getMyVotes() {
        return myVotes != null ? myVotes : new BelsatroMyVotes();
    }

    public void setMyVotes(BelsatroMyVotes myVotes) {
        this.myVotes = myVotes;
    }

    public Date getInternalUpdateTime() {
        return internalUpdateTime;
    }

    /**
     * True once the user has voted here.
     */
    public boolean hasVoted() {
        return myVotes != null && myVotes.hasVoted();
    }
}
