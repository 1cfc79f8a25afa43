package com.belsatro.sdk.util.view.contest.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.DefaultLifecycleObserver;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.BelsatroProgressBar;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;
import com.belsatro.sdk.util.view.contest.BelsatroVoteCountStar;

/**
 * One way of showing a participant inside a {@link BelsatroParticipantView}. A skin makes its view
 * once (createView, after parentView is set) and then shows each participant in onUpdate, using the
 * update helpers below for the common parts. The skin's style is the participant's style over the
 * contest's style (and any parent styles of the participant view). It observes the lifecycle of
 * the screen the participant view is in.
 * <p>
 * Rules of the helpers: vote counts, percentages and vote icons are hidden while the contest hides
 * votes; "voted" means the user's own votes for the participant ({@link BelsatroMyVotes#hasVoted()});
 * the running number is the participant's place in a ranked list (index + 1) when it has one,
 * otherwise its own number.
 */
public abstract class AbstractParticipantSkin implements DefaultLifecycleObserver {

    protected final StyleUtilEngine styleUtil;
    /** The participant view the skin's view goes into; set before createView. */
    protected ViewGroup parentView;
    /** The participant's place in its list, 0 based; -1 when it has none. */
    protected int index = -1;

    private BelsatroParticipantData participant;
    private BelsatroContestData contest;

    private int defaultTextColor = 0xFF000000;
    private Integer notVotedColor;
    private ImageView.ScaleType defaultScaleType = ImageView.ScaleType.CENTER_CROP;
    private int emptyTextVisibility = View.VISIBLE;

    public AbstractParticipantSkin(StyleUtilEngine styleUtil) {
        this.styleUtil = styleUtil;
    }

    public abstract View createView(Context context);

    public abstract void onUpdate(BelsatroParticipantData participant, BelsatroContestData contest);

    /**
     * Shows the participant: its style goes over the contest's, then onUpdate runs.
     */
    public void update(BelsatroParticipantData participant, BelsatroContestData contest) {
        this.participant = participant;
        this.contest = contest;
        styleUtil.setStyle(participant.getStyle());
        styleUtil.addParentStyle(0, contest.getStyle());
        onUpdate(participant, contest);
    }

    // ---------------------------------------- Settings -----------------------------------------

    /**
     * Text colour when the style sets none.
     */
    protected void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    /**
     * Tint of the vote count icon and of the vote progress while the user has not voted for the
     * participant.
     */
    protected void setNotVotedColor(int notVotedColor) {
        this.notVotedColor = notVotedColor;
    }

    /**
     * Scale type of the participant image when the style sets no image crop.
     */
    protected void setDefaultScaleType(ImageView.ScaleType defaultScaleType) {
        this.defaultScaleType = defaultScaleType;
    }

    /**
     * Visibility of the title when the participant has none.
     */
    protected void setEmptyTextVisibility(int emptyTextVisibility) {
        this.emptyTextVisibility = emptyTextVisibility;
    }

    /**
     * The participant's place in a ranked list as text ("3" for index 2), or "" when it has none.
     */
    protected String getRunningNumber() {
        return index >= 0 ? String.valueOf(index + 1) : "";
    }

    // ---------------------------------------- Helpers ------------------------------------------

    /**
     * The running number, else the participant's own number; hidden when there is none.
     */
    protected void updateParticipantRunningNumber(TextView view) {
        String number = getRunningNumber();
        if (CTextUtils.isEmpty(number)) number = participant.getNumberString();
        view.setText(number);
        view.setVisibility(CTextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shown when the user has voted for the participant.
     */
    protected void updateMyChoiceImage(ImageView view) {
        view.setVisibility(participant.getVoteCountData().getMyVotes().hasVoted() ? View.VISIBLE : View.GONE);
    }

    protected void updateParticipantImage(ImageView view) {
        view.setScaleType(styleUtil.getImageCrop(defaultScaleType));
        participant.getImageChooser().to(view);
    }

    protected void updateParticipantTitle(TextView view) {
        String title = participant.getTitle();
        BelsatroUtil.text(view)
                .html(title)
                .setTextColor(styleUtil.getTextColor(defaultTextColor))
                .setFont(styleUtil.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
        view.setVisibility(CTextUtils.isEmpty(title) ? emptyTextVisibility : View.VISIBLE);
    }

    /**
     * The vote button follows the participant by its keys.
     */
    protected void updateVoteButton(BelsatroVoteButton voteButton) {
        voteButton.setContestKey(contest.getKey());
        voteButton.setParticipantKey(participant.getKey());
    }

    /**
     * A view that votes when tapped, enabled while the contest runs: a tap gives a vote (or opens
     * the shop, see ParticipantSkinUtils.performVote), or removes the user's vote when the user has
     * voted and the contest allows removing votes.
     */
    protected void updateVoteComponent(View view) {
        final BelsatroContestData contest = this.contest;
        final BelsatroParticipantData participant = this.participant;
        view.setEnabled(contest.isRunning());
        view.setOnClickListener(v -> {
            if (participant.getVoteCountData().hasVoted() && contest.isRemoveVoteAllowed()) {
                BelsatroVoteService.getInstance().setUnVote(contest.getKey(), participant.getKey(), null, null);
            } else {
                ParticipantSkinUtils.performVote(contest, participant);
            }
        });
    }

    /**
     * Everyone's votes for the participant; hidden (INVISIBLE) while the contest hides votes.
     */
    protected void updateVoteCount(TextView view) {
        updateVoteCount(view, View.INVISIBLE);
    }

    /**
     * @param hiddenVisibility visibility while the contest hides votes
     */
    protected void updateVoteCount(TextView view, int hiddenVisibility) {
        if (contest.isVotesHidden()) {
            view.setVisibility(hiddenVisibility);
            return;
        }
        view.setText(BelsatroUtil.text().formatNumber(participant.getVoteCountData().getTotalVoteCount()));
        view.setTextColor(styleUtil.getTextColor(defaultTextColor));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden while the contest hides votes; gold when the user gave paid votes, else the primary
     * colour, or the not-voted colour (when set) while the user has not voted.
     */
    protected void updateVoteCountIcon(ImageView icon) {
        icon.setVisibility(contest.isVotesHidden() ? View.GONE : View.VISIBLE);
        if (notVotedColor != null && !participant.getVoteCountData().hasVoted()) {
            icon.setColorFilter(notVotedColor);
        } else {
            BelsatroVoteService.setupVoteIcon(icon, participant);
        }
    }

    /**
     * The user's free votes (green star) and paid votes (gold star) for the participant, each
     * shown only when above 0; the video tag (may be null) shows when the participant has a video.
     */
    protected void updateVoteCountStars(BelsatroVoteCountStar freeStar, BelsatroVoteCountStar paidStar, View videoTag) {
        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        if (freeStar != null) {
            freeStar.setBackgroundTintList(ColorStateList.valueOf(BelsatroSettings.getColor(R.color.belsatro_green)));
            showStar(freeStar, myVotes.getFreeCount());
        }
        if (paidStar != null) showStar(paidStar, myVotes.getPaidCount());
        if (videoTag != null) updateVideoIconVisibility(videoTag);
    }

    private static void showStar(BelsatroVoteCountStar star, int count) {
        star.setText(BelsatroUtil.text().formatNumber(count));
        star.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    protected void updateRatingBar(BelsatroRatingBar ratingBar) {
        ratingBar.setupRating(contest, participant);
    }

    /**
     * The participant's share of the contest's votes, in percent (0-100); hidden while the contest
     * hides votes.
     */
    protected void updateVoteProgressBar(BelsatroProgressBar progressBar) {
        if (contest.isVotesHidden()) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        VoteCountData votes = participant.getVoteCountData();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(getPercentage());
        int primary = styleUtil.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_primary));
        int color = notVotedColor != null && !votes.hasVoted() ? notVotedColor : primary;
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    /**
     * "25%"-style share of the contest's votes; hidden while the contest hides votes.
     */
    protected void updatePercentageText(TextView view) {
        if (contest.isVotesHidden()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(BelsatroSettings.getString(R.string.belsatro_percentage_format, getPercentage()));
        view.setVisibility(View.VISIBLE);
    }

    protected void updateVideoIconVisibility(View view) {
        view.setVisibility(BelsatroVideoData.isVideo(participant.getVideo()) ? View.VISIBLE : View.GONE);
    }

    private int getPercentage() {
        return BelsatroUtil.text().getPercentage(participant.getVoteCountData().getTotalVoteCount(),
                contest.getVoteCountData().getTotalVoteCount());
    }
}
