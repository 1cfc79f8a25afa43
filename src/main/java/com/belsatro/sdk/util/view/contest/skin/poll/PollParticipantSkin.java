/*
 * Renders one poll option as a row with a radio icon, an optional image, a title, a percentage and
 * a progress bar filled to the option's share of all votes. createView inflates the layout and
 * caches its views; onUpdate then refreshes the icon, the image and the title and animates the
 * bar. onUpdate stores the new bar target in targetProgress and calls applyStyle last, because
 * applyStyle picks colors from that stored target. So createView must run before any onUpdate. The
 * lifecycle callbacks do nothing.
 */
package com.belsatro.sdk.util.view.contest.skin.poll;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class PollParticipantSkin extends AbstractParticipantSkin {

    private static final String TAG = "TextPollParticipantSkin";
    /**
     * Bar maximum, so a vote share maps onto a fine scale: 3 of 8 votes gives 0.375 * 100000 =
     * 37500.
     */
    private static final float MAX_PROGRESS = 100000f;

    private ImageView selectedIcon;
    private TextView percentageText;
    private TextView titleTextView;
    private View voteButton;
    private ProgressBar progressBar;
    private ImageView pollImage;
    /**
     * Progress the latest onUpdate animates toward; applyStyle reads it because the bar's own
     * value is still mid-animation.
     */
    private int targetProgress;

    public PollParticipantSkin(StyleUtilEngine styleUtil) {
        super(styleUtil);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.participant_skin_text_poll, null, true);
        selectedIcon = view.findViewById(R.id.participant_skin_poll_selected_icon);
        pollImage = view.findViewById(R.id.participant_skin_poll_image);
        progressBar = view.findViewById(R.id.participant_skin_text_poll_progressbar);
        // Keeps the bar's maximum equal to the scale onUpdate computes with, so computed values
        // need no further conversion.
        progressBar.setMax((int) MAX_PROGRESS);
        titleTextView = view.findViewById(R.id.participant_skin_text_poll_text);
        percentageText = view.findViewById(R.id.participant_skin_text_poll_percentage);
        voteButton = view.findViewById(R.id.participant_skin_text_button);
        // Runs once per created view, so the large-image setting is read only at creation time.
        checkPollImageAndTextSize();
        return view;
    }

    /**
     * Resolves colors, font and text size from the participant style with the contest style added
     * as parent, falling back to the poll resource colors, black text, size 16 and the normal font
     * key, then applies them to the icon, bar, texts and bottom margin.
     */
    private void applyStyle(BelsatroContestData contest, BelsatroParticipantData participant) {
        int primaryColor = ContextCompat.getColor(BelsatroSettings.getContext(),  R.color.belsatro_poll_item_fill_color);
        int secondaryColor = ContextCompat.getColor(BelsatroSettings.getContext(),  R.color.belsatro_poll_item_background_color);
        String classicFontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
        styleUtil.setStyle(participant.getStyle());
        styleUtil.addParentStyle(0, contest.getStyle());
        primaryColor = styleUtil.getPrimaryColor(primaryColor);
        secondaryColor = styleUtil.getSecondaryColor(secondaryColor);
        int textColor = styleUtil.getTextColor(Color.BLACK);
        QLog.d(TAG, "Colors: primary[%s] secondary[%s] text[%s]",
                BelsatroUtil.color().colorToHex(primaryColor),
                BelsatroUtil.color().colorToHex(secondaryColor),
                BelsatroUtil.color().colorToHex(textColor));
        int textSize = styleUtil.getTextSize(16);
        String fontKey = styleUtil.getFontKey(classicFontKey);

        // Use a 30% darker color if primary and secondary colors are equal
        if(primaryColor == secondaryColor) {
            primaryColor = BelsatroUtil.color().getDarkerColor(primaryColor, 0.7f);
        }

        // Reads the new target progress, not the bar's animating value. Over half filled picks
        // primary, otherwise secondary.
        int progressColor = targetProgress > progressBar.getMax() / 2 ? primaryColor : secondaryColor;
        // Text and icon share one color: the secondary color when votes are hidden or this option
        // has no vote, otherwise the color under most of the bar. For example, a voted option at
        // 60000 exceeds 50000, so the base is primary; contrasting it keeps the text readable.
        int currentColor = contest.isVotesHidden() || !participant.getVoteCountData().hasVoted() ? secondaryColor : progressColor;
        currentColor = BelsatroUtil.color().getContrastColor(currentColor);
        BelsatroUtil.image(selectedIcon).changeIconTint(currentColor);
        // The bar fill always uses primary and the track secondary, regardless of the text color
        // choice.
        progressBar.setProgressTintList(ColorStateList.valueOf(primaryColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(secondaryColor));
        BelsatroUtil.text(titleTextView).setFont(fontKey).setTextColor(currentColor).setTextSizeSp(textSize);
        BelsatroUtil.text(percentageText).setFont(fontKey).setTextColor(currentColor).setTextSizeSp(textSize);
        // Do not apply line height to last item
        int lineHeight = styleUtil.getLineHeight(0);
        // index is this row's position: with 3 participants, index 0 and 1 get a margin of at
        // least 4 dp, while index 2 fails 3 > 3 and gets none.
        if(contest.getParticipantCount() > index + 1) {
            // if line height is below 1 use a minimum height to separate the items
            lineHeight = lineHeight < 1 ? 4 : lineHeight;
        } else {
            lineHeight = 0;
        }
        BelsatroUtil.view(parentView).setMarginBottom(BelsatroUtil.view().dpToPx(lineHeight));
    }

    /**
     * Checks if poll item image should be bigger
     */
    private void checkPollImageAndTextSize() {
        // The large-image setting makes the image an 80 dp square; otherwise the layout's own size
        // stays.
        if (BelsatroSettings.getBoolean(R.bool.belsatro_contest_poll_large_image)) {
            BelsatroUtil.view(pollImage)
                    .setViewHeight(BelsatroUtil.view().dpToPx(80f))
                    .setViewWidth(BelsatroUtil.view().dpToPx(80f));
        }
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
    public void onUpdate(BelsatroParticipantData data, BelsatroContestData contestData) {
        updateVoteComponent(voteButton);
        updatePercentageText(percentageText);
        VoteCountData contestVoteCount = contestData.getVoteCountData();
        VoteCountData voteCountData = data.getVoteCountData();

        boolean isVoted = voteCountData.hasVoted();
        // The icon shows as checked only when the user has at least one vote in the contest and
        // this option is among the voted ones.
        boolean anyVotes = contestVoteCount.getMyVotes().getTotalCount() > 0;

        selectedIcon.setImageResource(anyVotes && isVoted ? R.drawable.belsatro_ic_radio_button_checked : R.drawable.belsatro_ic_radio_button_unchecked);
        // Set image
        BelsatroImageData image = data.getImage();
        // The image chooser is still called when there is no image; only the visibility hides it.
        pollImage.setVisibility(image != null ? View.VISIBLE : View.GONE);
        // Set view rounded corners
        BelsatroUtil.view(pollImage).applyRoundedCorners(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        // Set image automatically
        data.getImageChooser().to(pollImage);
        // Set progress with animation
        float toatlVotes = contestData.getVoteCountData().getTotalVoteCount();
        int oldProgress = progressBar.getProgress();
        int newProgress = 0;
        if(!contestData.isVotesHidden()) {
            // Share of all votes on the bar's scale. With zero votes in total and zero for this
            // option, 0 / 0f is NaN and the int cast yields 0, so the bar stays empty.
            newProgress = (int) ((data.getVoteCountData().getTotalVoteCount() / toatlVotes) * MAX_PROGRESS);
        } else if(data.getVoteCountData().hasVoted()) {
            newProgress = (int) MAX_PROGRESS;
        }
        targetProgress = newProgress;
        // Starts from the bar's current value, so an update arriving mid-animation continues from
        // where the bar is instead of jumping.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", oldProgress, newProgress);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
        // Set title
        BelsatroUtil.text(titleTextView).html(data.getTitle());
        // Apply style at last.
        applyStyle(contestData, data);
    }


}
