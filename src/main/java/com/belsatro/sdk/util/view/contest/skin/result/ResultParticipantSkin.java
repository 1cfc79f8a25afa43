/*
 * Renders one participant of a contest result list: image, title with a leading number, vote
 * count, progress bar, choice label and a vote button. createView inflates the layout and caches
 * its views; onUpdate fills them through the base class helpers, rewrites the title with the
 * number prefix, applies colors and sets what a tap on the row does. stylize skips its work when
 * no view has been created yet.
 */
package com.belsatro.sdk.util.view.contest.skin.result;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.BelsatroProgressBar;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class ResultParticipantSkin extends AbstractParticipantSkin {

    private View rootView;
    private View button;
    private BelsatroVoteButton voteButton;
    private ImageView voteCountIcon;
    private BelsatroProgressBar voteProgressBar;
    private View videoPlayIcon;
    private ImageView myChoiceLabel;
    private ImageView participantImage;
    private TextView participantTitle;
    private TextView voteCountText;

    public ResultParticipantSkin(StyleUtilEngine styleUtil) {
        super(styleUtil);
    }

    @Override
    public View createView(Context context) {

        // Inflate the dynamic view
        rootView = LayoutInflater.from(context).inflate(R.layout.participant_skin_result, null, false);
        // Find views
        button = rootView.findViewById(R.id.participant_skin_result_button);

        voteButton = rootView.findViewById(R.id.participant_skin_result_vote_button);
        // The vote count is shown by the separate count text, so the button's own count is hidden.
        voteButton.setVoteCountVisible(false);

        voteCountIcon = rootView.findViewById(R.id.participant_skin_result_vote_count_icon);
        // Gray is the color used for the not-voted state.
        setNotVotedColor(BelsatroSettings.getColor(R.color.belsatro_gray));

        voteProgressBar = rootView.findViewById(R.id.participant_skin_result_progress);
        videoPlayIcon = rootView.findViewById(R.id.participant_skin_result_play_button);
        myChoiceLabel = rootView.findViewById(R.id.participant_skin_result_my_choice_label);
        participantImage = rootView.findViewById(R.id.participant_skin_result_image);
        participantTitle = rootView.findViewById(R.id.participant_skin_result_title);
        voteCountText = rootView.findViewById(R.id.participant_skin_result_vote_count);

        return rootView;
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

    @SuppressLint("SetTextI18n")
    @Override
    public void onUpdate(BelsatroParticipantData participant, BelsatroContestData contestData) {

        // Basic component setup
        updateVoteCountIcon(voteCountIcon);
        updateVoteProgressBar(voteProgressBar);
        updateVideoIconVisibility(videoPlayIcon);
        updateMyChoiceImage(myChoiceLabel);
        updateParticipantImage(participantImage);
        updateParticipantTitle(participantTitle);
        updateVoteCount(voteCountText);
        updateVoteButton(voteButton);

        // Adding running number in front of the title
        String nbString = getRunningNumber();
        if(TextUtils.isEmpty(nbString)) {
            nbString = participant.getNumberString();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Whitespace-only numbers get no prefix, so the title is not preceded by a lone colon. For
        // example, "3" yields "3: Title", with "3:" bold and 1.5 times larger.
        if (!CTextUtils.isEmpty(nbString) && !CTextUtils.isWhitespaceString(nbString)) {
            SpannableString numberStr = new SpannableString(nbString + ":");
            numberStr.setSpan(new RelativeSizeSpan(1.5f), 0, numberStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            numberStr.setSpan(new StyleSpan(Typeface.BOLD), 0, numberStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(numberStr);
            builder.append(" ");
        }
        builder.append(participant.getTitle());
        // Replaces the title that updateParticipantTitle set above with the number-prefixed
        // version.
        participantTitle.setText(builder);
        // Apply background and text colors
        stylize();
        // Setup click handler for the button
        if(contestData.getContestConfig().isParticipantFullScreenDisabled()) {
            button.setOnClickListener(v -> voteButton.performClick());
        } else {
            button.setOnClickListener(new OnBelsatroContentClick().setData(participant).setShowResults(true));
        }

    }

    /**
     * Returns early when createView has not run, since rootView and the other views are still
     * unset.
     */
    private void stylize() {
        if (rootView == null)
            return;
        int backgroundColor = styleUtil.getBackgroundColor();
        int textColor = styleUtil.getTextColor();
        rootView.setBackgroundColor(backgroundColor);
        // Only the vote count text takes the style text color here; the title keeps what the
        // helpers and spans set.
        voteCountText.setTextColor(textColor);
        // On a dark background the white button drawable is used, otherwise the black one, so the
        // button contrasts with the row.
        if (BelsatroUtil.color().isDarkColor(backgroundColor)) {
            button.setBackgroundResource(R.drawable.transparent_button_white);
        } else {
            button.setBackgroundResource(R.drawable.transparent_button_black);
        }
    }

}
