package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

/**
 * The voting controls of the participant screen (BelsatroParticipantFragment): up to three
 * fragments, shown above the participant, below it and in the scrolling sheet, and refreshed for
 * the participant on screen.
 */
public interface BelsatroParticipantControls {

    /**
     * @return the fragment for the top area, or null for none
     */
    Fragment attachTop();

    /**
     * @return the fragment for the bottom area, or null for none
     */
    Fragment attachBottom();

    /**
     * @return the fragment for the scrolling sheet, or null for none
     */
    Fragment attachScroll();

    /**
     * Shows the contest and the participant at the given pager position in the controls.
     */
    void updateControls(BelsatroContestData contestData, BelsatroParticipantData participantData, int index);
}
