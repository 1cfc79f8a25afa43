/*
 * Shows one contest participant's number, title and rating controls, and keeps them in step with
 * the vote service. When the contest has no sub-ratings, the user rates with the main bar and each
 * change is sent to the vote service as a vote count. When it has sub-ratings, a read-only bar
 * shows the user's summed sub-rating votes as stars. A second read-only bar shows the average
 * across all voters. setData, onResume and onPause register and unregister voteListener for the
 * current contest/participant pair, and each vote update re-runs updateContent with the data the
 * service passes in.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

public class BelsatroRatingBottomFragment extends BelsatroContentFragment {

    /**
     * Zero-based position, shown as position + 1 only when the participant has no number string.
     */
    public int index;

    public BelsatroContestData contestData;
    public BelsatroParticipantData participantData;

    public TextView numberText;
    public TextView titleText;

    public BelsatroRatingBar ratingBar;

    public TextView subAverageText;
    public ViewGroup subAverageLayout;
    public BelsatroRatingBar subAverageRatingBar;

    public TextView averageRatingText;
    public TextView userCountText;
    public View averageRatingLayout;
    public BelsatroRatingBar averageRatingBar;

    // ----------------------------------------- Init --------------------------------------------

    @Override
    public final int getLayout() {
        return R.layout.belsatro_rating_bottom_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View fragment, @Nullable Bundle arguments) {
        ratingBar = findViewById(R.id.belsatro_rating_bottom_fragment_rating_bar);

        numberText = findViewById(R.id.belsatro_rating_bottom_fragment_number_text);
        titleText = findViewById(R.id.belsatro_rating_bottom_fragment_title_text);

        subAverageLayout = findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_layout);
        subAverageRatingBar = findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_rating_bar);
        subAverageText = findViewById(R.id.belsatro_rating_bottom_fragment_sub_average_text);

        averageRatingText = findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_text);
        averageRatingLayout = findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_layout);
        averageRatingBar = findViewById(R.id.belsatro_rating_bottom_fragment_average_rating_bar);
        userCountText = findViewById(R.id.belsatro_rating_bottom_fragment_user_count);

        // Both average bars only display values; only ratingBar accepts input.
        subAverageRatingBar.setEnabled(false);
        averageRatingBar.setEnabled(false);
        averageRatingBar.setColorResource(R.color.belsatro_gold);

        ratingBar.setOnRatingChangeListener(ratingChangeListener);
    }

    // -------------------------------------------- Data -----------------------------------------

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Drops the listener for the old contest/participant pair before replacing it; updateContent
     * then registers the listener for the new pair.
     */
    public void setData(BelsatroContestData contestData, BelsatroParticipantData participantData) {
        if(this.contestData != null && this.participantData != null) {
            BelsatroVoteService.getInstance().removeListener(this.contestData.getKey(), this.participantData.getKey(), voteListener);
        }
        this.contestData = contestData;
        this.participantData = participantData;
        updateContent();
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity screenActivity, @Nullable Bundle extras) {
        // Requires both contest and participant data and a rating config; otherwise the views keep
        // whatever they showed before.
        if(participantData == null || contestData == null) return;

        BelsatroRatingConfig ratingSettings = contestData.getContestConfig().getRating();
        if(ratingSettings == null) return;

        if(this.contestData != null && this.participantData != null) {
            BelsatroVoteService.getInstance().addVoteListener(this.contestData.getKey(), this.participantData.getKey(), voteListener);
        }

        String text = participantData != null ? participantData.getNumberString() : "";
        // Fallback numbering, e.g. index 0 gives "1".
        if(TextUtils.isEmpty(text)) {
            text = String.valueOf(index+1);
        }
        // Participants sorted by most votes hide their number.
        if(FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contestData.getContestConfig().getParticipantOrder())) {
            numberText.setVisibility(View.GONE);
            numberText.setText(null);
        }
        else {
            numberText.setText(text);
            numberText.setVisibility(View.VISIBLE);
        }

        numberText.setText(text);

        text = participantData.getTitle();
        if (text != null) {
            BelsatroUtil.text(titleText).html(text);
        } else {
            titleText.setText(null);
        }

        // The interactive bar appears only for single ratings; with sub-ratings the scroll area
        // takes the input and this fragment only shows the sum.
        ratingBar.setVisibility(!ratingSettings.hasSubRatings() ? View.VISIBLE : View.GONE);

        if(!ratingSettings.hasSubRatings()) {
            ratingBar.setupRating(contestData, participantData);
        }

        // The visibility change is posted to the layout's message queue instead of being applied
        // at once.
        subAverageLayout.post(() -> subAverageLayout.setVisibility(ratingSettings.hasSubRatings() ? View.VISIBLE : View.GONE));

        if(ratingSettings.hasSubRatings()) {
            // Sums the user's own votes over all sub-ratings, skipping null entries.
            RealmList<BelsatroSubRating> subRatings = participantData.getVoteCountData().getMyVotes().getSubRatings();
            int totalVotes = 0;
            if(subRatings != null) {
                for(int i = 0; i < subRatings.size(); i++) {
                    BelsatroSubRating rating = subRatings.get(i);
                    if(rating == null) continue;
                    totalVotes += rating.getValue();
                }
            }

            float average = 0;
            // Caps the sum at maxPerParticipant and scales it to stars, e.g. votes 3 + 4 = 7 with
            // maxPerParticipant 10 and maxRating 5 give 7 / 10 * 5 = 3.5. A zero sum leaves 0
            // without dividing.
            if(totalVotes != 0) {
                float maxPerParticipant = ratingSettings.getMaxPerParticipant();
                float votes = Math.min(totalVotes, maxPerParticipant);
                // Convert votes to rating stars
                float progress = votes / maxPerParticipant;
                average = ratingSettings.getMaxRating() * progress;
            }

            subAverageRatingBar.setRating(average);

            String percentText = String.format("%.1f", average);
            subAverageText.setText(percentText);
            BelsatroUtil.accessibility(subAverageText).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_advance_sub_rating_content, percentText));
        }

        updateAverageRating();
    }

    /**
     * Average over all voters: total votes divided by unique voters, then by maxPerParticipant,
     * scaled to maxRating. For example, 24 votes from 3 voters with maxPerParticipant 10 and
     * maxRating 5 give 24 / 3 / 10 * 5 = 4.0. Math.max(voters, 1) keeps zero voters from dividing
     * by zero.
     */
    public final void updateAverageRating() {
        if(contestData == null || participantData == null) return;

        BelsatroRatingConfig ratingSettings = contestData.getContestConfig().getRating();
        if(ratingSettings == null) return;

        VoteCountData votes = participantData.getVoteCountData();
        long voters = votes.getUniqueVoterCount();
        float average = (float) votes.getTotalVoteCount() / (float) Math.max(voters, 1) / (float) ratingSettings.getMaxPerParticipant();

        float rating = ratingSettings.getMaxRating() * average;
        averageRatingBar.setRating(rating);

        String ratingString = String.format("%.1f", rating);
        averageRatingText.setText(ratingString);
        BelsatroUtil.accessibility(averageRatingText).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_advance_sub_rating_average_rating_content, ratingString));

        BelsatroUtil.text(userCountText).formatNumber(voters);

        // Hidden votes always hide the average. When every rating is required, the average stays
        // hidden until the service reports that all ratings are submitted.
        if(contestData.isVotesHidden()) {
            averageRatingLayout.setVisibility(View.GONE);
        }
        else if(ratingSettings.isAllRatingsRequired()) {
            averageRatingLayout.setVisibility(View.GONE);

            BelsatroVoteService.getInstance().isAllSubmitted(contestData, (checked) -> {
                // A null result counts as not submitted. Once everything is submitted, the average
                // is shown and the user's rating bar is locked.
                boolean hasAll = Boolean.TRUE.equals(checked);
                averageRatingLayout.setVisibility(hasAll ? View.VISIBLE : View.GONE);

                ratingBar.setRatingEnabled(!hasAll);
            });
        }
    }

    // ----------------------------------------- Interface ---------------------------------------

    public void onTotalRatingChange(int progress) {
        logDebug("onTotalRatingChange: %d", progress);

        if(participantData == null || contestData == null) return;

        BelsatroRatingConfig ratingSettings = contestData.getContestConfig().getRating();
        if(ratingSettings == null) return;

        float rating = 0;

        if(progress != 0) {
            float maxPerParticipant = ratingSettings.getMaxPerParticipant();
            float votes = Math.min(progress, maxPerParticipant);
            // Convert votes to rating stars
            float maxScore = votes / maxPerParticipant;
            rating = ratingSettings.getMaxRating() * maxScore;
        }

        subAverageRatingBar.setRating(rating);
        logDebug("onTotalRatingChange: %f", rating);
        subAverageText.setText(String.format("%.1f", rating));
    }

    // ----------------------------------------- Listeners ---------------------------------------

    public final BelsatroRatingBar.OnRatingChangeListener ratingChangeListener = rating -> {
        if(contestData == null) return;

        BelsatroRatingConfig ratingSettings = contestData.getContestConfig().getRating();
        if(ratingSettings == null || ratingSettings.hasSubRatings()) return;

        int votes = (int) (rating / ratingSettings.getMaxRating() * (float) ratingSettings.getMaxPerParticipant());

        BelsatroVoteService.getInstance().setRating(contestData.getKey(), participantData.getKey(), votes, null, null, null);
    };

    /**
     * Replaces the held data with the objects from the vote service and redraws everything,
     * including the average.
     */
    public final VoteListener voteListener = (contest, participant, votes) -> {
        this.contestData = contest;
        this.participantData = participant;

        updateContent();
    };

    // ----------------------------------------- Life Cycle --------------------------------------


    @Override
    public void onResume() {
        // Re-registers after a pause, since onPause unregisters; data set before the first resume
        // is registered by updateContent.
        super.onResume();
        if(contestData != null && participantData != null) {
            BelsatroVoteService.getInstance().addVoteListener(contestData.getKey(), participantData.getKey(), voteListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(contestData != null && participantData != null) {
            BelsatroVoteService.getInstance().removeListener(contestData.getKey(), participantData.getKey(), voteListener);
        }
    }
}
