/*
 * Vote-contest set of participant controls: creates a top and a bottom fragment, supplies no
 * scroll fragment, and passes each participant change on to whichever fragments have been created.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

public class BelsatroVoteControls implements BelsatroParticipantControls {

    public BelsatroVoteTopFragment topFragment;
    public BelsatroVoteBottomFragment bottomFragment;

    @Override
    public Fragment attachTop() {
        topFragment = new BelsatroVoteTopFragment();
        return topFragment;
    }

    @Override
    public Fragment attachBottom() {
        bottomFragment = new BelsatroVoteBottomFragment();
        return bottomFragment;
    }

    /**
     * Vote contests have no scrolling control, so null is returned.
     */
    @Override
    public Fragment attachScroll() {
        //No need to attach
        return null;
    }

    @Override
    public void updateControls(BelsatroContestData contest, BelsatroParticipantData participant, int index) {
        if (topFragment != null){
            topFragment.setData(contest, participant);
        }
        if (bottomFragment != null){
            // The index is set before setData, because setData redraws at once and uses the index
            // as the fallback number.
            bottomFragment.setIndex(index);
            bottomFragment.setData(contest, participant);
        }
    }
}
