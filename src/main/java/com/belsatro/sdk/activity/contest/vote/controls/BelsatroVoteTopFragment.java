/*
 * Shows the user's own votes for one participant above the content: free and paid counts as star
 * views, a my-choice icon when either count is positive, and a button to pending purchases. The
 * views redraw on setData and again on every resume. Each redraw also counts this participant's
 * pending purchase rows in the local Realm database and shows the pending-votes button when there
 * is at least one.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

public class BelsatroVoteTopFragment extends BelsatroContentFragment {
    public BelsatroVoteCountStar greenVoteCount;
    public BelsatroVoteCountStar goldVoteCount;
    public Button pendingVotesButton;
    public ImageView myChoiceIcon;

    public BelsatroParticipantData participant;
    public BelsatroContestData contest;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_vote_top_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        myChoiceIcon = layout.findViewById(R.id.belsatro_vote_top_fragment_my_choice);
        greenVoteCount = layout.findViewById(R.id.belsatro_vote_top_fragment_vote_counts_layout_green);
        goldVoteCount = layout.findViewById(R.id.belsatro_vote_top_fragment_vote_counts_layout_gold);
        pendingVotesButton = layout.findViewById(R.id.belsatro_vote_top_fragment_pending_votes_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws whenever the screen returns, so counts and the pending-purchase button are
        // rebuilt, for example after coming back from the shop.
        updateContent();
    }

    public void setData(BelsatroContestData contest, BelsatroParticipantData participant){
        this.contest = contest;
        this.participant = participant;
        updateContent();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (participant != null && contest != null) {
            final BelsatroMyVotes myself = participant.getVoteCountData().getMyVotes();
            final int freeVoteCount = myself.getFreeCount();
            final int paidVoteCount = myself.getPaidCount();

            String freeVoteString = BelsatroUtil.text().formatNumber(freeVoteCount);
            String paidVoteString = BelsatroUtil.text().formatNumber(paidVoteCount);

            // The comparison runs before setText, so it checks the new formatted value against
            // what is still on screen: "3" shown and "4" coming gives false.
            BelsatroVoteService.animateVotes(greenVoteCount, freeVoteString.equals(greenVoteCount.getText()));
            BelsatroVoteService.animateVotes(goldVoteCount, paidVoteString.equals(goldVoteCount.getText()));

            // A count of zero removes its star completely.
            greenVoteCount.setVisibility(freeVoteCount > 0 ? View.VISIBLE : View.GONE);
            greenVoteCount.setText(freeVoteString);

            goldVoteCount.setVisibility(paidVoteCount > 0 ? View.VISIBLE : View.GONE);
            goldVoteCount.setText(paidVoteString);

            // The icon appears when at least one free or paid vote exists.
            if (freeVoteCount <= 0 && paidVoteCount <= 0){
                myChoiceIcon.setVisibility(View.GONE);
            } else {
                myChoiceIcon.setVisibility(View.VISIBLE);
            }
            updatePendingPurchase(participant.getContestKey(), participant.getKey());
        }
    }

    public final void updatePendingPurchase(final String contestKey, final String participantKey){
        // The query filters only by participant key and "pending" status; the contest key is used
        // only for the click target below.
        BelsatroRealmHelper.read(realm -> {
            return realm.where(BelsatroPurchaseData.class)
                    .equalTo("participantKey", participantKey)
                    .equalTo("status", "pending")
                    .count() > 0;
        }).onResult(purchase -> {
            // A null result counts as no pending purchases. The listener is set whether or not the
            // button is shown.
            pendingVotesButton.setVisibility(purchase != null && purchase ? View.VISIBLE : View.GONE);
            pendingVotesButton.setOnClickListener(new OnBelsatroContentClick().setTarget("pending_purchase").setContestKey(contestKey));
        }).runTransactionAsync();
    }
}
