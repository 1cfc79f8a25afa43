/*
 * Renders one reaction option as an image tile with a title and a vote count. onUpdate fills the
 * views through the base class helpers, plays a bounce on the image once when the option becomes
 * voted, and marks the row: bold text and swapped background colors when selected, dimmed when
 * another option got the vote. isAnimating carries the bounce state between updates, and
 * createView must run first to set up the views and the animator.
 */
package com.belsatro.sdk.util.view.contest.skin.reaction;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class ReactionParticipantSkin extends AbstractParticipantSkin {

    /**
     * Alpha for rows not chosen once the contest has a vote, so the chosen row stands out.
     */
    private static final float NOT_SELECTED_ALPHA = 0.6f;
    private BelsatroModifiableImageView participantImage;
    private TextView participantText;
    private TextView voteCountText;
    private View voteButton;
    private Animator bounceAnimator;
    /**
     * Set after the bounce plays for a voted state and cleared when the option is not voted, so
     * repeated updates while voted bounce only once.
     */
    private boolean isAnimating;

    public ReactionParticipantSkin(StyleUtilEngine styleUtil) {
        super(styleUtil);
    }

    /**
     * selected is this option's vote state and contestVoted the contest's. The background colors
     * are passed in swapped order depending on selection, and an unselected row fades to 0.6 only
     * when contestVoted is true.
     */
    private void setVotedStatus(boolean selected, boolean contestVoted) {
        int primaryColor = styleUtil.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_primary));
        int secondaryColor = styleUtil.getSecondaryColor(Color.TRANSPARENT);
        if (selected) {
            participantText.setTypeface(participantText.getTypeface(), Typeface.BOLD);
            voteCountText.setTypeface(voteCountText.getTypeface(), Typeface.BOLD);
            BelsatroUtil.view(parentView).changeViewBackgroundColor(true, primaryColor, secondaryColor);
            parentView.animate().alpha(1.0f);
        } else {
            // Deriving a NORMAL typeface from the current one drops the bold that the selected
            // branch applied.
            participantText.setTypeface(Typeface.create(participantText.getTypeface(), Typeface.NORMAL));
            voteCountText.setTypeface(Typeface.create(voteCountText.getTypeface(), Typeface.NORMAL));
            BelsatroUtil.view(parentView).changeViewBackgroundColor(true, secondaryColor, primaryColor);
            if(contestVoted) {
                parentView.animate().alpha(NOT_SELECTED_ALPHA);
            } else {
                parentView.animate().alpha(1.0f);
            }
        }
    }

    private void startBounceAnimation() {
        // Cancelling first makes a new bounce restart from its beginning instead of overlapping a
        // running one.
        bounceAnimator.cancel();
        bounceAnimator.start();
    }

    @Override
    public View createView(Context context) {
        // Inflates against parentView for layout parameters but without attaching, since the
        // returned view is placed by the caller.
        View view = LayoutInflater.from(context).inflate(R.layout.reaction_participant_skin, parentView, false);
        participantImage = view.findViewById(R.id.inline_contest_row_image);
        participantImage.setAspectRatio(1f);
        BelsatroUtil.view(participantImage).applyRoundedCorners(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        participantText = view.findViewById(R.id.inline_contest_participant_text);
        voteCountText = view.findViewById(R.id.inline_contest_row_count);
        voteButton = view.findViewById(R.id.inline_contest_button);
        setDefaultScaleType(ImageView.ScaleType.FIT_CENTER);
        setEmptyTextVisibility(View.GONE);
        bounceAnimator = AnimatorInflater.loadAnimator(context, R.animator.inline_voting_image_bounce_animator);
        // The loaded animator has no target until it is bound here to the image.
        bounceAnimator.setTarget(participantImage);
        return view;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contestData) {
        updateVoteComponent(voteButton);
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantText);
        updateVoteCount(voteCountText, View.GONE);
        boolean voted = participant.getVoteCountData().hasVoted();
        if(voted) {
            if(!isAnimating) {
                startBounceAnimation();
                isAnimating = true;
            }
        } else {
            isAnimating = false;
        }
        // Runs on every update, so selection and dimming follow the latest vote state even when no
        // bounce plays.
        setVotedStatus(voted, contestData.getVoteCountData().hasVoted());
        // Comes after updateVoteCount, so this visibility decision is the one that remains.
        voteCountText.setVisibility(contestData.isVotesHidden() ? View.GONE : View.VISIBLE);
    }

}
