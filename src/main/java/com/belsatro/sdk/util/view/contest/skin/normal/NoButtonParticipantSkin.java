/*
 * Renders a participant card without any button, marking the user's pick with an animated
 * my-choice image and a border. createView inflates the layout and caches the views. onUpdate
 * fills them through the base class, then uses this participant's votes and the contest-wide votes
 * to pick the border. The two boolean fields carry state across onUpdate calls, so an instance
 * keeps this history for as long as it is reused.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class NoButtonParticipantSkin extends AbstractParticipantSkin {

    private static final int ANIMATION_DURATION = 300;

    private ImageView imageView;
    private ImageView myChoiceImage;
    private ImageView participantImage;
    private TextView participantTitle;

    /**
     * True once the pop-in has played for the current voted state. It is cleared when this
     * participant has no votes, so a later vote plays the pop-in again.
     */
    private boolean myChoiceAnimated;
    /**
     * Set once any vote exists in the contest, and never cleared here.
     */
    private boolean participantAlreadyVoted = false;

    public NoButtonParticipantSkin(StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_no_button, null, false);
        // Same view id as participantImage, so both fields hold the same ImageView and the border
        // is drawn behind the participant image.
        imageView = view.findViewById(R.id.participant_skin_default_image);
        myChoiceImage = view.findViewById(R.id.participant_skin_default_my_choice);
        participantImage = view.findViewById(R.id.participant_skin_default_image);
        participantTitle = view.findViewById(R.id.participant_skin_default_title);

        setDefaultTextColor(Color.WHITE);

        return view;
    }

    @Override
    public void onUpdate(BelsatroParticipantData data, BelsatroContestData contestData) {
        updateParticipantImage(participantImage);
        updateMyChoiceImage(myChoiceImage);
        updateParticipantTitle(participantTitle);
        BelsatroMyVotes myVotes = data.getVoteCountData().getMyVotes();
        // Animation for image visibility change
        if (myVotes.hasVoted()) {
            if (!myChoiceAnimated) {
                // The image starts transparent at 1.4 times its size and settles to full opacity
                // at normal size over 300 ms, overshooting slightly.
                myChoiceImage.setAlpha(0f);
                myChoiceImage.setScaleX(1.4f);
                myChoiceImage.setScaleY(1.4f);
                myChoiceImage.animate().alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
                myChoiceAnimated = true;
            }
        } else {
            myChoiceAnimated = false;
        }
        if (contestData.getVoteCountData().getMyVotes().hasVoted()) {
            participantAlreadyVoted = true;
        }

        // One or more votes for this participant gives the choice border. No votes, after the user
        // has voted elsewhere in the contest, gives the unchoice border. Otherwise the background
        // is cleared to transparent.
        if (myVotes.getTotalCount() >= 1) {
            imageView.setBackgroundResource(R.drawable.my_choice_border);
        } else if (participantAlreadyVoted) {
            imageView.setBackgroundResource(R.drawable.my_unchoice_border);
        } else {
            imageView.setBackgroundColor(0);
        }
    }
}
