package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Rules and presentation settings of one contest: its voting window, vote limits, result
 * visibility and the setups of rating and ordering contests.
 */
public class BelsatroContestConfig extends RealmObject {

    /**
     * Voting opens at start and closes at end; see {@link BelsatroContestData.ContestState}.
     */
    @Expose
    @SerializedName("start")
    private Date start;

    @Expose
    @SerializedName("end")
    private Date end;

    @Expose
    @SerializedName("free")
    private BelsatroVoteLimitConfig free;

    /**
     * Present only when paid (star) votes are sold for this contest.
     */
    @Expose
    @SerializedName("paid")
    private BelsatroVoteLimitConfig paid;

    @Expose
    @SerializedName("renew_free_vote")
    private BelsatroRenewFreeVote renewFreeVote;

    @Expose
    @SerializedName("anonymous_voting")
    private boolean anonymousVoting;

    /**
     * When votes are shown: "always", "after_vote", "hidden_until_end" or "never".
     */
    @Expose
    @SerializedName("vote_visibility")
    private String voteVisibility;

    /**
     * Api string of the participant order, e.g. the most-voted order.
     */
    @Expose
    @SerializedName("participant_order")
    private String participantOrder;

    @Expose
    @SerializedName("grid_hidden")
    private boolean gridHidden;

    /**
     * How many participants the results list shows; -1 shows all.
     */
    @Expose
    @SerializedName("limit_result_amount")
    private int limitResultAmount = -1;

    /**
     * When set, tapping a participant card votes instead of opening the participant.
     */
    @Expose
    @SerializedName("participant_full_screen_disabled")
    private boolean participantFullScreenDisabled;

    /**
     * How many of my top participants the share card lists; a negative value lists all.
     */
    @Expose
    @SerializedName("share_top_x")
    private int shareTopX;

    @Expose
    @SerializedName("vote_button")
    private BelsatroVoteButtonConfigData voteButton;

    @Expose
    @SerializedName("voting_thanks_popup")
    private BelsatroPopUpVotingThanksData votingThanksPopupData;

    /**
     * Set only for rating contests.
     */
    @Expose
    @SerializedName("rating")
    private BelsatroRatingConfig rating;

    /**
     * Set only for ordering contests.
     */
    @Expose
    @SerializedName("ordering")
    private BelsatroContestOrderingData ordering;

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * Never null; without free-vote limits both limits read 0.
     */
    public BelsatroVoteLimitConfig getFree() {
        return free != null ? free : new BelsatroVoteLimitConfig();
    }

    /**
     * Null when the contest sells no paid votes.
     */
    public BelsatroVoteLimitConfig getPaid() {
        return paid;
    }

    public BelsatroRenewFreeVote getRenewFreeVote() {
        return renewFreeVote;
    }

    public boolean isAnonymousVoting() {
        return anonymousVoting;
    }

    /**
     * Never null; a missing value reads "always".
     */
    public String getVoteVisibility() {
        return voteVisibility != null ? voteVisibility : "always";
    }

    public String getParticipantOrder() {
        return participantOrder;
    }

    public boolean isGridHidden() {
        return gridHidden;
    }

    public int getLimitResultAmount() {
        return limitResultAmount;
    }

    public boolean isParticipantFullScreenDisabled() {
        return participantFullScreenDisabled;
    }

    public int getShareTopX() {
        return shareTopX;
    }

    public BelsatroVoteButtonConfigData getVoteButton() {
        return voteButton;
    }

    public BelsatroPopUpVotingThanksData getVotingThanksPopupData() {
        return votingThanksPopupData;
    }

    public BelsatroRatingConfig getRating() {
        return rating;
    }

    public BelsatroContestOrderingData getOrdering() {
        return ordering;
    }
}
