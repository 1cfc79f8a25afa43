package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

/**
 * Implementation of the BelsatroParticipantControls interface for rating voting
 * Shows ratings on the bottom and sub ratings on the scrollFragment area for voting
 */
public class BelsatroRatingControls implements BelsatroParticipantControls {

    public final BelsatroRatingBottomFragment bottomFragment;
    public final BelsatroRatingScrollFragment scrollFragment;

    /**
     * Constructs a new BelsatroRatingControls instance.
     * Initializes the bottom and scrollFragment fragments and sets up the total vote change listener.
     */
    public BelsatroRatingControls() {
        bottomFragment = new BelsatroRatingBottomFragment();
        scrollFragment = new BelsatroRatingScrollFragment();

        // The scroll fragment's live sum of sub-rating votes is forwarded so the bottom area can
        // show it. Null results are ignored.
        scrollFragment.setTotalVoteChangeListener(votes -> {
            if (votes != null) bottomFragment.onTotalRatingChange(votes);
        });
    }

    /**
     * Attaches the top fragment to the controls.
     *
     * @return The top fragment, which is null in this implementation.
     */
    @Nullable
    @Override
    public Fragment attachTop() {
        // Rating voting has no top area.
        return null;
    }

    /**
     * Attaches the bottom fragment to the controls.
     *
     * @return The bottom fragment containing the rating bar.
     */
    @Nullable
    @Override
    public Fragment attachBottom() {
        return bottomFragment;
    }

    /**
     * Attaches the scrollFragment fragment to the controls.
     *
     * @return The scrollFragment fragment containing the sub-rating details.
     */
    @Nullable
    @Override
    public Fragment attachScroll() {
        return scrollFragment;
    }

    /**
     * Prepares the voting options when the controls are created.
     * Should be called once data is ready to be used.
     *
     * @param contestData     Reference to contest data.
     * @param participantData Reference to participant data.
     */
    @Override
    public void updateControls(@NonNull BelsatroContestData contestData, @Nullable BelsatroParticipantData participantData, int index) {
        // The index must be set before setData, because setData redraws the number text from it.
        bottomFragment.setIndex(index);
        bottomFragment.setData(contestData, participantData);
        scrollFragment.setData(contestData, participantData);
    }

    /**
     * Checks and saves the rating changes if any.
     */
    public void saveNewRatingChanges() {
        // Saving is handled by the scroll fragment. It does nothing while a save button is shown,
        // or when nothing changed.
        scrollFragment.checkAndSaveRatingChanges();
    }
}
