package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The signed-in user's own votes, for one participant or summed over a whole contest. It has no
 * primary key: it lives inside its {@link VoteCountData}.
 */
public class BelsatroMyVotes extends RealmObject {

    @Expose
    @SerializedName("free_count")
    private int freeCount;

    @Expose
    @SerializedName("paid_count")
    private int paidCount;

    /**
     * All votes given, as the server counts them (free and paid votes, or the rating votes of a
     * rating contest). The ordering screen writes it together with the free count.
     */
    @Expose
    @SerializedName("total_count")
    private int totalCount;

    /**
     * "Nope" swipes; they use up the same per-participant free limit as free votes.
     */
    @Expose
    @SerializedName("down_vote_count")
    private int downVoteCount;

    /**
     * The user's votes per sub-rating in a rating contest; null when none were given.
     */
    @Expose
    @SerializedName("sub_ratings")
    private RealmList<BelsatroSubRating> subRatings;

    public int getFreeCount() {
        return freeCount;
    }

    public void setFreeCount(int freeCount) {
        this.freeCount = freeCount;
    }

    public int getPaidCount() {
        return paidCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getDownVoteCount() {
        return downVoteCount;
    }

    public void setDownVoteCount(int downVoteCount) {
        this.downVoteCount = downVoteCount;
    }

    public RealmList<BelsatroSubRating> getSubRatings() {
        return subRatings;
    }

    /**
     * True once the user has given at least one vote here.
     */
    public boolean hasVoted() {
        return totalCount > 0;
    }
}
