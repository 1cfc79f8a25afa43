/*
 * Renders a compact participant card whose single button switches between voting, buying more
 * votes and a disabled "voted" state. createView inflates the layout and caches its child views in
 * fields, so it must run before onUpdate. onUpdate fills the image, title and vote stars through
 * the base class, then sets the button state from a database read that finishes asynchronously.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.ParticipantSkinUtils;

public class MiniVoteParticipantSkin extends AbstractParticipantSkin {

    /**
     * Star counters for free and paid votes, handed to the base class together in onUpdate.
     */
    private BelsatroVoteCountStar freeVoteStar;
    private BelsatroVoteCountStar paidVoteStar;

    private Button voteButton;

    private ImageView participantImage;
    private TextView participantTitle;

    public MiniVoteParticipantSkin(StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_mini_vote, null, true);

        voteButton = view.findViewById(R.id.participant_skin_mini_vote_button);

        participantImage = view.findViewById(R.id.participant_skin_mini_vote_image);
        participantTitle = view.findViewById(R.id.participant_skin_mini_vote_name);

        freeVoteStar = view.findViewById(R.id.participant_skin_mini_vote_star_green_stamp);
        paidVoteStar = view.findViewById(R.id.participant_skin_mini_vote_star_gold_stamp);

        return view;
    }

    @Override
    public void onUpdate(BelsatroParticipantData data, BelsatroContestData contestData) {
        // These base-class updates run at once; the button is set up later, when the asynchronous
        // read delivers its result, so until then it keeps whatever state an earlier update left.
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        // This layout has no video tag view, so null is passed where the full-size skin passes
        // one.
        updateVoteCountStars(freeVoteStar, paidVoteStar, null);

        // The normal-vote check needs a Realm instance, so it runs inside a read; the outcome
        // arrives in onResult, where data and contestData are the values captured by this call.
        BelsatroRealmHelper.read(realm -> {
            return ParticipantSkinUtils.canShowNormalVoteButton(realm, contestData, data);
        }).onResult((showVoteButton) -> {
            // A null result counts as false, so the button falls through to the buy-more check.
            if (showVoteButton != null && showVoteButton) {
                voteButton.setEnabled(true);
                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_green)));
                voteButton.setText(BelsatroSettings.getString(R.string.belsatro_vote));
                voteButton.setOnClickListener(view -> ParticipantSkinUtils.performVote(contestData, data));
            } else if (ParticipantSkinUtils.canShowBuyVotesButton(contestData, data)) {
                voteButton.setEnabled(true);
                voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_gold)));
                voteButton.setText(BelsatroSettings.getString(R.string.belsatro_buy_more));
                voteButton.setOnClickListener(view -> ParticipantSkinUtils.performVote(contestData, data));
            } else {
                // The listener is cleared because a previous update may have set one while the
                // button was enabled.
                voteButton.setOnClickListener(null);
                // Once disabled, the tint shows how this user voted: a paid count of 2 gives gold
                // and a paid count of 0 gives green, while the text reads as already voted.
                voteButton.setEnabled(false);
                //Handle voted ui
                if (data.getVoteCountData().getMyVotes().getPaidCount() > 0) {
                    voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_gold)));
                } else {
                    voteButton.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_green)));
                }
                voteButton.setText(BelsatroSettings.getString(R.string.belsatro_voted));
            }
        }).runTransactionAsync();
    }
}
