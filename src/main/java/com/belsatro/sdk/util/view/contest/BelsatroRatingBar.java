package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.service.accessibility.BelsatroRatingBarAccessibility;

/**
 * Star rating of a participant. Its maximum (number of stars) and step come from the contest's
 * {@link BelsatroRatingConfig} (step "one" 1, "half" 0.5, "quarter" 0.25, anything else 0.1), and
 * the user's rating is their votes for the participant as stars: votes / maxPerParticipant *
 * maxRating (votes capped at maxPerParticipant), e.g. 6 votes of 10 with 5 stars is 3.0 stars. It
 * can be rated while the contest runs. Only the user's changes reach the rating change listener,
 * and they are announced for accessibility.
 */
public class BelsatroRatingBar extends AppCompatRatingBar {

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    private OnRatingChangeListener ratingChangeListener;
    private BelsatroRatingBarAccessibility accessibility;

    public BelsatroRatingBar(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroRatingBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroRatingBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        accessibility = new BelsatroRatingBarAccessibility(this);
        setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (!fromUser) return;
            accessibility.announceRatingUpdate();
            if (ratingChangeListener != null) ratingChangeListener.onRatingChange(rating);
        });
    }

    public void setOnRatingChangeListener(OnRatingChangeListener ratingChangeListener) {
        this.ratingChangeListener = ratingChangeListener;
    }

    /**
     * Maximum, step, the user's rating and whether it can be rated, from the contest and the
     * participant; nothing changes without a rating config.
     */
    public void setupRating(BelsatroContestData contest, BelsatroParticipantData participant) {
        BelsatroRatingConfig config = contest.getContestConfig().getRating();
        if (config == null) return;
        setMaxRating(config.getMaxRating());
        setStepSize(stepSizeOf(config.getStepSize()));
        float maxVotes = config.getMaxPerParticipant();
        int votes = participant.getVoteCountData().getMyVotes().getTotalCount();
        setRating(maxVotes > 0 ? Math.min(votes, maxVotes) / maxVotes * getMaxRating() : 0f);
        setRatingEnabled(contest.isRunning());
    }

    private static float stepSizeOf(String stepSize) {
        if ("one".equals(stepSize)) return 1f;
        if ("half".equals(stepSize)) return 0.5f;
        if ("quarter".equals(stepSize)) return 0.25f;
        return 0.1f;
    }

    /**
     * Number of stars; the step size stays.
     */
    public void setMaxRating(int maxRating) {
        float stepSize = getStepSize();
        setNumStars(Math.max(1, maxRating));
        setStepSize(stepSize);
    }

    public int getMaxRating() {
        return getNumStars();
    }

    public float getCurrentRating() {
        return getRating();
    }

    public void setRatingEnabled(boolean enabled) {
        setIsIndicator(!enabled);
    }

    public void setColorResource(@ColorRes int colorRes) {
        setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }
}
