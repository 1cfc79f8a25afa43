/*
 * Shows one editable star bar per sub-rating configured for a contest participant and saves the
 * user's sub-rating votes through the vote service. updateContent loads the stored votes into
 * subRatingVotes, reuses or inflates one row holder per config, and converts votes to stars. Each
 * star change marks the state unsaved and reports the summed votes to totalVoteChangeListener.
 * saveRatings copies votes from the bars into the map and sends them, moving the button through
 * unsaved, saving and saved states. Without a submit button, pending changes are saved
 * automatically when the fragment pauses.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRating;
import com.belsatro.sdk.db.realm.model.contest.BelsatroSubRatingConfig;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

import io.realm.RealmList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BelsatroRatingScrollFragment extends BelsatroContentFragment {

    /**
     * Sub-rating ID to vote count. It is reset and filled from the stored votes on each
     * updateContent, and overwritten from the bars just before a save.
     */
    public final HashMap<String, Integer> subRatingVotes;

    public LinearLayout subRatingLayout;
    /**
     * Row holders kept in the same order as the sub-rating configs, so holder i shows config i.
     */
    public final ArrayList<SubRatingHolder> subRatingHolders;

    public View saveButton;
    public TextView saveText;
    public View saveSpinner;

    @IntDef({ 0, 1, 2 })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubRatingSaveButtonState {
    }

    public BelsatroContestData contestData;
    public BelsatroParticipantData participantData;

    public BelsatroResultListener<Integer> totalVoteChangeListener;

    /**
     * Set by any bar change and by a failed save; cleared as soon as a save request is sent.
     */
    public boolean hasUnsavedChanges = false;

    // ----------------------------------------- Init --------------------------------------------

    /**
     * Constructs a new instance of BelsatroRatingScrollFragment.
     * Initializes sub-rating votes and holders.
     */
    public BelsatroRatingScrollFragment() {
        subRatingVotes = new HashMap<>();
        subRatingHolders = new ArrayList<>();
    }

    @Override
    public final int getLayout() {
        return R.layout.belsatro_rating_scroll_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View fragment, @Nullable Bundle arguments) {
        subRatingLayout = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_layout);
        // Logs the layout's identity, which the row log in updateContent also prints, so rows can
        // be matched to their container.
        logDebug("onCreateView: %s", subRatingLayout.hashCode());

        saveButton = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_button);
        saveText = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_text);
        saveSpinner = findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_spinner);

        // Hide the fragment by default
        fragment.setVisibility(View.GONE);

        // Manual save; saveRatings itself ignores the click when nothing changed.
        saveButton.setOnClickListener(view -> saveRatings());
    }

    // ----------------------------------------- Rating ------------------------------------------

    // 0 = saved, 1 = unsaved changes, 2 = saving
    public final void updateSaveState(@SubRatingSaveButtonState final int state) {
        // Values outside 0, 1 and 2 leave the views untouched. The button is enabled only in state
        // 1, so it cannot be pressed during a save or after one.
        switch (state) {
            case 1:
                saveButton.setActivated(true);
                saveButton.setEnabled(true);
                saveSpinner.setVisibility(View.GONE);
                saveText.setVisibility(View.VISIBLE);
                saveText.setText(BelsatroSettings.getString(R.string.belsatro_save));
                break;
            case 2:
                saveButton.setActivated(false);
                saveButton.setEnabled(false);
                saveSpinner.setVisibility(View.VISIBLE);
                saveText.setVisibility(View.GONE);
                saveText.setText(BelsatroSettings.getString(R.string.belsatro_saving));
                break;
            case 0:
                saveButton.setActivated(false);
                saveButton.setEnabled(false);
                saveSpinner.setVisibility(View.GONE);
                saveText.setVisibility(View.VISIBLE);
                saveText.setText(BelsatroSettings.getString(R.string.belsatro_saved));
                break;
        }
    }

    /**
     * Call when needs to check the changed ratings before ending the voting experience
     */
    public void checkAndSaveRatingChanges() {
        logDebug("checkAndSaveRatingChanges: %s", hasUnsavedChanges);
        // With a submit button shown, the user decides when to save, so no automatic save happens
        // here.
        if (saveButton.getVisibility() == View.VISIBLE) return;

        if (contestData == null || !hasUnsavedChanges) {
            return;
        }

        logDebug("save rating changes");

        BelsatroRatingConfig ratingContestConfig = contestData.getContestConfig().getRating();
        // Only configs with sub-ratings have anything for this fragment to save.
        if (ratingContestConfig == null || !ratingContestConfig.hasSubRatings()) {
            return;
        }

        saveRatings();
    }

    /**
     * Saves the ratings
     */
    public final void saveRatings() {
        // Check if ratings changed since last time
        if (!hasUnsavedChanges || contestData == null || participantData == null) {
            return;
        }

        // Update values from views
        for (SubRatingHolder holder : subRatingHolders) {
            // Each row's current votes replace the stored value for its ID. IDs without a row keep
            // the value loaded in updateContent.
            subRatingVotes.put(holder.subRatingID, holder.getVotes());
        }

        updateSaveState(2);

        // Sends only the sub-rating map, with no single vote value. The three-argument callback
        // shows the saved state. The no-argument callback marks the changes unsaved again and
        // re-enables the button so the user can retry.
        BelsatroVoteService.getInstance().setRating(
                contestData.getKey(),
                participantData.getKey(),
                null,
                subRatingVotes,
                (contest, participant, votes) -> updateSaveState(0),
                () -> {
                    hasUnsavedChanges = true;
                    updateSaveState(1);
                });

        // Cleared right after sending, so a second call before the result arrives returns early
        // instead of sending again.
        hasUnsavedChanges = false;
    }

    @Override
    public final void updateContent(@Nullable BelsatroScreenActivity screenActivity, @Nullable Bundle extras) {
        View fragment = layout;
        // Does nothing until the view and both data objects exist.
        if (fragment == null || participantData == null || contestData == null) return;

        BelsatroRatingConfig ratingSettings = contestData.getContestConfig().getRating();
        // Without sub-ratings the whole fragment is hidden, and the bottom fragment's own bar
        // takes the input.
        if (ratingSettings == null || !ratingSettings.hasSubRatings()) {
            fragment.setVisibility(View.GONE);
            return;
        }

        fragment.setVisibility(View.VISIBLE);

        // Cleared so votes from a previously shown participant do not carry over.
        subRatingVotes.clear();

        if (ratingSettings.isSubmitButton()) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }

        RealmList<BelsatroSubRating> subRatings = participantData.getVoteCountData().getMyVotes().getSubRatings();
        if (subRatings != null) {
            for (BelsatroSubRating rating : subRatings) {
                subRatingVotes.put(rating.getSubratingId(), rating.getValue());
            }
        }

        // Check if the subratings have all the same votes or not
        boolean showPercentage = false;

        // Percentages are shown only when sub-ratings differ in max votes: configs with 10, 10 and
        // 10 show none, while 10 and 20 show them. An empty config list leaves this false.
        Integer votes = null;
        List<BelsatroSubRatingConfig> subRatingConfigs = ratingSettings.getSubRatingConfigs();
        for (BelsatroSubRatingConfig config : subRatingConfigs) {
            int maxVotes = config.getMaxVotes();

            if (votes == null) {
                votes = maxVotes;
            } else if (votes != maxVotes) {
                showPercentage = true;
                break;
            }
        }

        logDebug("[%s] layout[%s] subratings: %s", participantData.getTitle(), subRatingLayout.hashCode(), ratingSettings.getSubRatingConfigs().size());
        for (int i = 0; i < subRatingConfigs.size(); i++) {
            BelsatroSubRatingConfig config = subRatingConfigs.get(i);

            SubRatingHolder holder;

            // Existing rows are reused and take the new config's ID. Missing rows are inflated
            // without attaching, then added to the container.
            if (subRatingHolders.size() > i) {
                holder = subRatingHolders.get(i);
                holder.subRatingID = config.getSubratingId();
            } else {
                View layout = LayoutInflater.from(screenActivity).inflate(R.layout.belsatro_sub_rating_row, subRatingLayout, false);
                holder = new SubRatingHolder(layout, config.getSubratingId());
                subRatingLayout.addView(layout);
            }

            holder.maxVotes = config.getMaxVotes();

            String title = config.getTitle();
            holder.textView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (showPercentage) {
                // Appends the share of maxPerParticipant that this sub-rating's max votes
                // represent, formatted as a whole percent.
                title += String.format(" (%d%%)", BelsatroUtil.text().getPercentage(holder.maxVotes, ratingSettings.getMaxPerParticipant()));
            }

            final int maxRating = ratingSettings.getMaxRating();

            holder.textView.setText(title);
            // Stars can be changed only while the contest is running.
            holder.ratingBar.setRatingEnabled(contestData.isRunning());
            holder.ratingBar.setMaxRating(maxRating);

            float maxVotes = config.getMaxVotes();
            Integer votesLeft = subRatingVotes.get(holder.subRatingID);

            // Set the rating step size (defaults to 0.1)
            String stepSize = ratingSettings.getStepSize();
            // Maps the configured step name to a star step. Unknown names and empty values fall
            // back to 0.1.
            float stepSizeValue = CTextUtils.isEmpty(stepSize) ? 0.1f : switch (stepSize) {
                case "one" -> 1;
                case "half" -> 0.5f;
                case "quarter" -> 0.25f;
                default -> 0.1f;
            };
            holder.ratingBar.setStepSize(stepSizeValue);

            float rating = 0;
            if (votesLeft != null) {
                // Convert votes to rating stars
                rating = maxRating * (votesLeft / maxVotes);
            }

            holder.ratingBar.setRating(rating);
            holder.ratingPercentage.setText(String.format("%.1f", rating));

            // Only newly inflated holders are added, so reused ones are not listed twice.
            if (!subRatingHolders.contains(holder)) subRatingHolders.add(holder);
        }

        // Rows left over from a participant with more sub-ratings are removed from the list and
        // the container.
        while (subRatingHolders.size() > subRatingConfigs.size()) {
            SubRatingHolder surplus = subRatingHolders.remove(subRatingHolders.size() - 1);
            subRatingLayout.removeView(surplus.layout);
        }

        updateSaveState(0);
    }

    // ----------------------------------------- Interface ---------------------------------------

    public void setData(@Nullable BelsatroContestData contestData, BelsatroParticipantData participantData) {
        this.contestData = contestData;
        this.participantData = participantData;
        updateContent();
    }

    public void setTotalVoteChangeListener(final BelsatroResultListener<Integer> listener) {
        this.totalVoteChangeListener = listener;
    }

    // ----------------------------------------- Listeners ---------------------------------------

    /**
     * Holder class for subrating
     */
    public class SubRatingHolder implements BelsatroRatingBar.OnRatingChangeListener {

        /**
         * Views of one row. subRatingID links the row to its entry in subRatingVotes.
         */
        final TextView textView;
        final BelsatroRatingBar ratingBar;
        final TextView ratingPercentage;
        final View layout;
        String subRatingID;

        /**
         * Taken from the config on each updateContent; getVotes scales stars against it.
         */
        int maxVotes;

        /**
         * Views of one sub-rating row. The sub-rating ID is set when the row is created or reused.
         */
        public SubRatingHolder(View layout, String id) {
            this.layout = layout;
            this.subRatingID = id;
            textView = layout.findViewById(R.id.belsatro_sub_rating_row_title);
            ratingBar = layout.findViewById(R.id.belsatro_sub_rating_row_rating_bar);
            ratingPercentage = layout.findViewById(R.id.belsatro_sub_rating_row_percentage);

            ratingBar.setOnRatingChangeListener(this);
        }


        public float getRating() {
            return ratingBar.getRating();
        }

        public int getVotes() {
            // Reverses the star conversion and truncates to whole votes, e.g. 3.0 of 5 stars with
            // maxVotes 10 give 6, and 2.7 give 5.
            return (int) (getRating() / ratingBar.getMaxRating() * maxVotes);
        }

        @Override
        public void onRatingChange(float rating) {
            // Any change, even a repeat of the same value, marks the state unsaved and enables
            // Save.
            updateSaveState(1);

            hasUnsavedChanges = true;
            ratingPercentage.setText(String.format("%.1f", rating));
            if (totalVoteChangeListener == null) return;

            int totalVote = 0;
            // Sums votes over every row, not just this one, e.g. rows at 6 and 4 report 10.
            for (SubRatingHolder subRating : subRatingHolders) {
                totalVote += subRating.getVotes();
            }

            totalVoteChangeListener.onResult(totalVote);
        }
    }

    // ----------------------------------------- Life Cycle --------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        // Auto-saves on pause; the checks inside skip the save when a submit button is shown or
        // nothing changed.
        checkAndSaveRatingChanges();
    }
}
