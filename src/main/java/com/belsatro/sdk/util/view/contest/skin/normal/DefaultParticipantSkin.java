/*
 * Renders the full-size participant card for voting contests: running number, my-choice marker,
 * image, title, vote button, vote count, and free and paid vote stars. createView inflates the
 * layout, caches every child view and sets white as the default text color before any update.
 * onUpdate first passes each view to its base-class update method. It then overrides the running
 * number, hides the count on the vote button and decides what a tap on the whole card does.
 */
package com.belsatro.sdk.util.view.contest.skin.normal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class DefaultParticipantSkin extends AbstractParticipantSkin {
    private static final String TAG = DefaultParticipantSkin.class.getSimpleName();

    /**
     * Clickable container for the whole card; its listener is replaced on every update.
     */
    private View button;

    private TextView runningNumberText;
    private BelsatroVoteButton voteButton;

    private ImageView participantImage;
    private TextView participantTitle;
    private ImageView myChoiceImage;

    private TextView voteCountText;
    private ImageView voteCountIcon;

    private BelsatroVoteCountStar freeVoteCountStar;
    private BelsatroVoteCountStar paidVoteCountStar;
    /**
     * Video marker, handed to the base class together with the vote stars.
     */
    private View videoTag;

    public DefaultParticipantSkin(StyleUtilEngine styleUtilEngine) {
        super(styleUtilEngine);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_default, null, false);

        button = view.findViewById(R.id.participant_skin_default_button);
        runningNumberText = view.findViewById(R.id.participant_skin_default_running_number);

        voteButton = view.findViewById(R.id.participant_skin_default_vote_button);

        participantImage = view.findViewById(R.id.participant_skin_default_image);
        participantTitle = view.findViewById(R.id.participant_skin_default_title);

        myChoiceImage = view.findViewById(R.id.participant_skin_default_my_choice);

        voteCountText = view.findViewById(R.id.participant_skin_default_vote_count);
        voteCountIcon = view.findViewById(R.id.participant_skin_default_vote_count_icon);

        freeVoteCountStar = view.findViewById(R.id.participant_skin_default_free_vote_star);
        paidVoteCountStar = view.findViewById(R.id.participant_skin_default_gold_vote_star);
        videoTag = view.findViewById(R.id.participant_view_video_tag_card);

        setDefaultTextColor(Color.WHITE);

        return view;
    }

    @Override
    public void onUpdate(BelsatroParticipantData data, BelsatroContestData contestData) {
        updateParticipantRunningNumber(runningNumberText);
        updateMyChoiceImage(myChoiceImage);
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateVoteButton(voteButton);
        updateVoteCount(voteCountText);
        updateVoteCountIcon(voteCountIcon);
        updateVoteCountStars(freeVoteCountStar, paidVoteCountStar, videoTag);
        final String runningNumber;
        // The base class's running number wins; when it is null or empty, the participant's own
        // number string is used instead. For example, an empty base value and a number string of
        // "7" show "7".
        String number = this.getRunningNumber();
        if (TextUtils.isEmpty(number)) {
            runningNumber = data.getNumberString();
        } else {
            runningNumber = number;
        }
        // If both values are empty, the text view is left as updateParticipantRunningNumber set
        // it.
        if (!TextUtils.isEmpty(runningNumber)) {
            runningNumberText.setText(runningNumber);
        }
        voteButton.setVoteCountVisible(false); //Default skin does not show vote count
        // With full-screen view disabled, a tap anywhere on the card acts as a tap on the vote
        // button; otherwise the tap opens the participant's content through
        // OnBelsatroContentClick.
        if (contestData.getContestConfig().isParticipantFullScreenDisabled()) {
            button.setOnClickListener(v -> voteButton.performClick());
        } else {
            button.setOnClickListener(new OnBelsatroContentClick().setData(data));
        }
    }

}
