package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Setup of a rating contest. A rating of r stars out of maxRating is worth
 * r / maxRating * maxPerParticipant votes; with sub-ratings each one is rated on its own and
 * their votes add up.
 */
public class BelsatroRatingConfig extends RealmObject {

    /**
     * Stars of a full rating, e.g. 5.
     */
    @Expose
    @SerializedName("max_rating")
    private int maxRating;

    /**
     * Votes a full rating of one participant is worth.
     */
    @Expose
    @SerializedName("max_per_participant")
    private int maxPerParticipant;

    /**
     * Rating step: "one", "half" or "quarter"; anything else means 0.1 stars.
     */
    @Expose
    @SerializedName("step_size")
    private String stepSize;

    @Expose
    @SerializedName("all_ratings_required")
    private boolean allRatingsRequired;

    @Expose
    @SerializedName("submit_button")
    private boolean submitButton;

    @Expose
    @SerializedName("sub_ratings")
    private RealmList<BelsatroSubRatingConfig> subRatingConfigs;

    public int getMaxRating() {
        return maxRating;
    }

    public int getMaxPerParticipant() {
        return maxPerParticipant;
    }

    public String getStepSize() {
        return stepSize;
    }

    public boolean isAllRatingsRequired() {
        return allRatingsRequired;
    }

    public boolean isSubmitButton() {
        return submitButton;
    }

    /**
     * Never null; a contest without sub-ratings gives an empty list.
     */
    public RealmList<BelsatroSubRatingConfig> getSubRatingConfigs() {
        return subRatingConfigs != null ? subRatingConfigs : new RealmList<>();
    }

    public boolean hasSubRatings() {
        return subRatingConfigs != null && !subRatingConfigs.isEmpty();
    }
}
