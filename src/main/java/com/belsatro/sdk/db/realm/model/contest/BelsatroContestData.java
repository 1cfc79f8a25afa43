package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONObject;

/**
 * A contest: its texts and media, how it is shown (skin and contest type), its rules
 * ({@link BelsatroContestConfig}) and its vote counts. Its state, whether it runs, whether votes
 * are hidden and its vote limits are worked out from the config and the current time.
 */
public class BelsatroContestData extends RealmObject implements ImageIdentifierInterface {

    /**
     * Where a contest stands in time, from its config's start and end against the current time.
     */
    public enum ContestState {
        /** No start date yet. */
        SETUP,
        /** Announced: the start date lies ahead. */
        ANNOUNCED,
        /** Voting is open: started, and the end (if any) not yet reached. */
        RUNNING,
        /** The end date has passed. */
        FINISHED;

        /**
         * The state of the contest now; a null contest counts as SETUP.
         */
        public static ContestState getContestState(BelsatroContestData contest) {
            if (contest == null) return SETUP;
            BelsatroContestConfig config = contest.getContestConfig();
            Date start = config.getStart();
            Date end = config.getEnd();
            if (start == null) return SETUP;

            Date now = BelsatroUtil.time().getDateNow();
            if (now.before(start)) return ANNOUNCED;
            if (end != null && !now.before(end)) return FINISHED;
            return RUNNING;
        }
    }

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    @Expose
    @SerializedName("video")
    private BelsatroVideoData video;

    @Expose
    @SerializedName("style")
    private BelsatroStyle style;

    /**
     * Skin of the default contest screen: "default", "comments", "inline", "swipe", "poll",
     * "one_vs_one".
     */
    @Expose
    @SerializedName("skin_type")
    private String skinType;

    /**
     * Kind of contest, e.g. "ordering" or "participate" (users enter with their own images).
     */
    @Expose
    @SerializedName("contest_type")
    private String contestType;

    /**
     * Shop that sells the paid votes of this contest.
     */
    @Expose
    @SerializedName("shop_key")
    private String shopKey;

    @Expose
    @SerializedName("participant_count")
    private int participantCount;

    @Expose
    @SerializedName("remove_vote_allowed")
    private boolean removeVoteAllowed;

    @Expose
    @SerializedName("config")
    private BelsatroContestConfig contestConfig;

    @Expose
    @SerializedName("vote_count")
    private VoteCountData voteCountData;

    @Expose
    @SerializedName("custom_data")
    private BelsatroCustomData customData;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    public BelsatroVideoData getVideo() {
        return video;
    }

    public BelsatroStyle getStyle() {
        return style;
    }

    public String getSkinType() {
        return skinType;
    }

    public String getContestType() {
        return contestType;
    }

    public String getShopKey() {
        return shopKey;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    /**
     * Never null; a contest without a config gets an empty one (no dates, no limits).
     */
    public BelsatroContestConfig getContestConfig() {
        return contestConfig != null ? contestConfig : new BelsatroContestConfig();
    }

    /**
     * Never null; without counts an empty, outdated {@link VoteCountData} for this contest is
     * returned. The user's votes in it are summed over all participants.
     */
    public VoteCountData getVoteCountData() {
        return voteCountData != null ? voteCountData : new VoteCountData(key);
    }

    /**
     * Returns null when no custom data is set.
     */
    public JSONObject getCustomData() {
        return customData != null ? customData.getJSON() : null;
    }

    public boolean isRunning() {
        return ContestState.getContestState(this) == ContestState.RUNNING;
    }

    public boolean isRemoveVoteAllowed() {
        return removeVoteAllowed;
    }

    /**
     * Paid (star) votes are sold when the config has paid-vote limits.
     */
    public boolean isPaidVoteAllowed() {
        return getContestConfig().getPaid() != null;
    }

    /**
     * Free votes come back when the config sets a cooldown or a number of days between renewals.
     */
    public boolean isRenewEnabled() {
        BelsatroRenewFreeVote renew = getContestConfig().getRenewFreeVote();
        return renew != null && (renew.getCooldown() > 0 || renew.getDaysBetween() > 0);
    }

    /**
     * Whether vote counts are hidden now, following the config's vote visibility: "never" always
     * hides them, "hidden_until_end" until the contest has finished, "after_vote" until the user
     * has voted in the contest; "always" and other values show them.
     */
    public boolean isVotesHidden() {
        switch (getContestConfig().getVoteVisibility()) {
            case "never":
                return true;
            case "hidden_until_end":
                return ContestState.getContestState(this) != ContestState.FINISHED;
            case "after_vote":
                return !getVoteCountData().hasVoted();
            default:
                return false;
        }
    }

    /**
     * Free votes one user may give in the whole contest; -1 means no limit.
     */
    public int getMaxFreeVotesInContest() {
        return getContestConfig().getFree().getMaxContest();
    }

    /**
     * Free votes one user may give to one participant; -1 means no limit.
     */
    public int getMaxFreeVotesPerParticipant() {
        return getContestConfig().getFree().getMaxParticipant();
    }

    /**
     * Paid votes one user may give in the whole contest; -1 means no limit, 0 without paid votes.
     */
    public int getMaxPaidVotesInContest() {
        BelsatroVoteLimitConfig paid = getContestConfig().getPaid();
        return paid != null ? paid.getMaxContest() : 0;
    }

    /**
     * Paid votes one user may give to one participant; -1 means no limit, 0 without paid votes.
     */
    public int getMaxPaidVotesPerParticipant() {
        BelsatroVoteLimitConfig paid = getContestConfig().getPaid();
        return paid != null ? paid.getMaxParticipant() : 0;
    }
}
