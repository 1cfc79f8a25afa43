/*
 * Renders a compact participant card for rating contests, with an image, a name and a rating bar.
 * createView inflates the layout and caches the three child views, so it must run before onUpdate.
 * onUpdate hands each view to its matching base-class update method and does no other work.
 */
package com.belsatro.sdk.util.view.contest.skin.mini;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class MiniVoteRatingParticipantSkin extends AbstractParticipantSkin {

    /**
     * The rating bar takes the place of the vote button and stars used by the voting skins;
     * onUpdate passes it to updateRatingBar.
     */
    private BelsatroRatingBar ratingBar;
    private ImageView participantImage;
    private TextView participantTitle;

    public MiniVoteRatingParticipantSkin(StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_mini_vote_rating, null, true);

        ratingBar = view.findViewById(R.id.participant_skin_mini_vote_rating_bar);
        participantImage = view.findViewById(R.id.participant_skin_mini_vote_rating_image);
        participantTitle = view.findViewById(R.id.participant_skin_mini_vote_rating_name);

        return view;
    }

    @Override
    public void onUpdate(BelsatroParticipantData data, BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateRatingBar(ratingBar);
    }
}
