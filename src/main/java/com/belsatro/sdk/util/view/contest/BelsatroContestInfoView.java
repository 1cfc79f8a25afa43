/*
 * Shows a contest's voting rules and header counts inside a vertical layout that inflates its own
 * footer content. Each updateContent call clears the two feature containers and adds rows back for
 * the free-vote limits, the unvote option and the paid-vote limits. Each row is inflated once by
 * setupContestInfoView, cached in a field and rebound on later calls. The result-visibility text
 * and three header counts are then set. Each count sits in a ViewSwitcher that moves to its text
 * once the vote count data is recent. The constructors run init, which resolves every view that
 * updateContent later uses.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.TimeUnit;

public class BelsatroContestInfoView extends LinearLayout {

    /**
     * Cached feature rows: each is null until its condition first holds, then inflated once and
     * rebound by setupContestInfoView on later updates instead of being inflated again.
     */
    private View infoFreeVotes;
    private View infoFreeVotesPerParticipant;

    private View infoStarVotes;
    private View infoStarVotesPerParticipant;

    private View infoIsRemoveAllowed;

    private ViewGroup contestHeaderInfoLayout;
    private View infoDivider;

    /**
     * Each switcher fades between its two children; the code calls showNext only when the count
     * text is not the current child, so repeated updates never flip it back.
     */
    private ViewSwitcher imageCountSwitcher;
    private ViewSwitcher participantCountSwitcher;
    private ViewSwitcher voteCountSwitcher;

    private TextView headerImageCount;
    private TextView headerParticipantCount;
    private TextView headerVoteCount;

    public BelsatroContestInfoView(Context context) {
        super(context);
        init(context);
    }

    public BelsatroContestInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroContestInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this view, so the
     * findViewById calls below search this view and must run after it.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.contest_info_footer, this, true);

        // info
        contestHeaderInfoLayout = findViewById(R.id.contest_header_info_layout);
        infoDivider = findViewById(R.id.contest_header_info_divider);

        imageCountSwitcher = findViewById(R.id.contest_header_image_count_switcher);
        imageCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        imageCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

        participantCountSwitcher = findViewById(R.id.contest_header_participant_count_switcher);
        participantCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        participantCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

        voteCountSwitcher = findViewById(R.id.contest_header_vote_count_switcher);
        voteCountSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        voteCountSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

        ProgressBar imageCountSpinner = findViewById(R.id.contest_header_image_count_spinner);
        ProgressBar participantCountSpinner = findViewById(R.id.contest_header_participant_count_spinner);
        ProgressBar voteCountSpinner = findViewById(R.id.contest_header_vote_count_spinner);

        BelsatroUtil.color().setupSpinnerColorResource(imageCountSpinner, R.color.belsatro_primary);
        BelsatroUtil.color().setupSpinnerColorResource(participantCountSpinner, R.color.belsatro_primary);
        BelsatroUtil.color().setupSpinnerColorResource(voteCountSpinner, R.color.belsatro_primary);

        headerImageCount = findViewById(R.id.contest_header_image_count);
        headerParticipantCount = findViewById(R.id.contest_header_participant_count);
        headerVoteCount = findViewById(R.id.contest_header_vote_count);
    }

    /**
     * Builds or rebinds one feature row. A new row is inflated against root without being
     * attached, so it gets root's layout params, which the InfoViewHolder constructor relies on;
     * the holder is kept in the view tag. A reused row is read back from that tag. Either way the
     * circle is tinted with color, the icon is tinted white and the number text is set to black.
     */
    private View setupContestInfoView(ViewGroup root, View info, int iconId, int color, String number, String text) {
        // With no root the context comes from BelsatroSettings instead of the container.
        Context context = root != null ? root.getContext() : BelsatroSettings.getContext();
        InfoViewHolder vh;
        if(info == null) {
            info = LayoutInflater.from(context).inflate(R.layout.vote_feature_row, root, false);
            vh = new InfoViewHolder(info);
            info.setTag(vh);
        }
        else {
            // Only rows created by this method are passed back in, so the tag always holds an
            // InfoViewHolder here.
            vh = (InfoViewHolder) info.getTag();
        }

        InfoViewHolder.getBackgroundCircle(vh).setImageResource(R.drawable.circle_white_solid);
        ImageViewCompat.setImageTintList(InfoViewHolder.getBackgroundCircle(vh), ColorStateList.valueOf(color));
        InfoViewHolder.getIcon(vh).setImageResource(iconId);
        ImageViewCompat.setImageTintList(InfoViewHolder.getIcon(vh), ColorStateList.valueOf(Color.WHITE));
        InfoViewHolder.getIconCount(vh).setText(number);
        InfoViewHolder.getIconCount(vh).setTextColor(Color.BLACK);
        InfoViewHolder.getTitleText(vh).setText(text);
        return info;
    }

    public void updateContent(BelsatroContestData contest) {
        Context context = getContext();

        LinearLayout votingFeaturesLayout = findViewById(R.id.contest_info_voting_features_layout);
        // Clearing first stops rows from stacking up across updates, and it detaches the cached
        // rows so addView below does not reject a child that still has a parent.
        votingFeaturesLayout.removeAllViews();

        // A positive limit shows as a number, zero shows no row, and a negative value counts as
        // unlimited only when the per-participant limit is negative too.
        int maxFreeVotesInContest = contest.getMaxFreeVotesInContest();
        if(maxFreeVotesInContest > 0) {
            infoFreeVotes = setupContestInfoView(votingFeaturesLayout, infoFreeVotes, R.drawable.belsatro_ic_star_filled,
                    ContextCompat.getColor(context, R.color.belsatro_primary_dark),
                    String.valueOf(maxFreeVotesInContest),
                    BelsatroSettings.getString(R.string.belsatro_free_votes));
            votingFeaturesLayout.addView(infoFreeVotes);
        }

        int maxFreeVotesPerParticipant = contest.getMaxFreeVotesPerParticipant();
        if(maxFreeVotesPerParticipant > 0) {
            infoFreeVotesPerParticipant = setupContestInfoView(votingFeaturesLayout, infoFreeVotesPerParticipant, R.drawable.belsatro_ic_star_filled,
                    ContextCompat.getColor(context, R.color.belsatro_primary_dark),
                    String.valueOf(maxFreeVotesPerParticipant),
                    BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant));
            votingFeaturesLayout.addView(infoFreeVotesPerParticipant);
        }

        // Both limits negative gives one unlimited row in place of the two count rows. For
        // example, -1 and -1 gives one infinity row, while -1 and 5 gives only the per-participant
        // row showing 5. This reuses infoFreeVotes, which the positive branch above cannot also
        // use in the same call, since the conditions exclude each other.
        if(maxFreeVotesInContest < 0 && maxFreeVotesPerParticipant < 0) {
            infoFreeVotes = setupContestInfoView(votingFeaturesLayout, infoFreeVotes, R.drawable.belsatro_ic_star_filled,
                    ContextCompat.getColor(context, R.color.belsatro_primary_dark),
                    BelsatroSettings.getString(R.string.belsatro_infinity_symbol),  BelsatroSettings.getString(R.string.belsatro_votes));
            votingFeaturesLayout.addView(infoFreeVotes);
        }

        if(contest.isRemoveVoteAllowed()) {
            infoIsRemoveAllowed = setupContestInfoView(votingFeaturesLayout, infoIsRemoveAllowed, R.drawable.belsatro_ic_star_filled,
                    ContextCompat.getColor(context, R.color.belsatro_red_dark),
                    BelsatroSettings.getString(R.string.belsatro_yes),  BelsatroSettings.getString(R.string.belsatro_unvote));
            votingFeaturesLayout.addView(infoIsRemoveAllowed);
        }

        // handle premium voting
        {
            View premiumVotesLayout = findViewById(R.id.contest_info_premium_votes);

            // The premium section is hidden outright when paid votes are off, and its rows are
            // then left as they were.
            premiumVotesLayout.setVisibility(contest.isPaidVoteAllowed() ? VISIBLE : GONE);

            // Do not update if not allowed.
            if (contest.isPaidVoteAllowed()) {
                LinearLayout premiumVotesContainerLayout = findViewById(R.id.contest_info_premium_votes_layout);
                premiumVotesContainerLayout.removeAllViews();

                int maxPaidVotesInContest = contest.getMaxPaidVotesInContest();
                int maxPaidVotesPerParticipant = contest.getMaxPaidVotesPerParticipant();

                // Positive shows the number, negative shows the infinity-symbol row, and zero adds
                // no in-contest row. Both branches share the infoStarVotes cache.
                if (maxPaidVotesInContest > 0) {
                    infoStarVotes = setupContestInfoView(premiumVotesContainerLayout, infoStarVotes, R.drawable.belsatro_ic_star_filled,
                            ContextCompat.getColor(context, R.color.belsatro_gold),
                            String.valueOf(maxPaidVotesInContest),
                            BelsatroSettings.getString(R.string.belsatro_premium_votes));
                    premiumVotesContainerLayout.addView(infoStarVotes);
                } else if (maxPaidVotesInContest < 0) {
                    infoStarVotes = setupContestInfoView(premiumVotesContainerLayout, infoStarVotes, R.drawable.belsatro_ic_star_filled,
                            ContextCompat.getColor(context, R.color.belsatro_gold),
                            BelsatroSettings.getString(R.string.belsatro_infinity_symbol),
                            BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant));
                    premiumVotesContainerLayout.addView(infoStarVotes);
                }

                // The per-participant paid limit has no unlimited form here: only positive values
                // produce a row.
                if (maxPaidVotesPerParticipant > 0) {
                    infoStarVotesPerParticipant = setupContestInfoView(premiumVotesContainerLayout, infoStarVotesPerParticipant, R.drawable.belsatro_ic_star_filled,
                            ContextCompat.getColor(context, R.color.belsatro_gold),
                            String.valueOf(maxPaidVotesPerParticipant),
                            BelsatroSettings.getString(R.string.belsatro_voting_limit_per_participant));
                    premiumVotesContainerLayout.addView(infoStarVotesPerParticipant);
                }
            }
        }

        {
            // Visibility
            TextView infoResultVisibilityText = findViewById(R.id.contest_info_result_visibility_text);
            String voteVisibility = contest.getContestConfig().getVoteVisibility();

            // Any value other than the three listed, including "always", falls through to the
            // always text.
            switch (voteVisibility) {
                case "hidden_until_end":
                    infoResultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_visible_after_end));
                    break;
                case "never":
                    infoResultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_contest_voting_results_visible_tba));
                    break;
                case "after_vote":
                    infoResultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_visible_after_vote));
                    break;
                case "always":
                default:
                    infoResultVisibilityText.setText(BelsatroSettings.getString(R.string.belsatro_always));
                    break;
            }
        }

        // update headers
        VoteCountData voteCountData = contest.getVoteCountData();
        // Counts are treated as current only when an update time exists and shouldUpdate, given a
        // two-hour interval of 7,200,000 ms, reports that no refresh is needed. Otherwise the
        // switchers below are left on their other child.
        boolean isUpToDate = voteCountData.getInternalUpdateTime() != null && !BelsatroUtil.time().shouldUpdate(voteCountData.getInternalUpdateTime(), TimeUnit.HOURS.toMillis(2L));

        // Number of participants to header
        headerImageCount.setText(BelsatroUtil.text().formatNumber(contest.getParticipantCount()));
        // The image-count header is filled with the participant count and only switches to the
        // text once the data is current.
        if(imageCountSwitcher.getCurrentView() != headerImageCount && isUpToDate) {
            imageCountSwitcher.showNext();
        }

        // When votes are hidden, both count switchers are forced onto the placeholder text
        // whatever the data age, and the info layout and divider are hidden.
        if(contest.isVotesHidden()) {
            headerParticipantCount.setText(BelsatroSettings.getString(R.string.vote_count_hidden));
            headerVoteCount.setText(R.string.vote_count_hidden);

            if(participantCountSwitcher.getCurrentView() != headerParticipantCount) {
                participantCountSwitcher.showNext();
            }

            if(voteCountSwitcher.getCurrentView() != headerVoteCount) {
                voteCountSwitcher.showNext();
            }

            contestHeaderInfoLayout.setVisibility(GONE);
            infoDivider.setVisibility(GONE);
        } else {
            // Number of votes to header
            headerVoteCount.setText(BelsatroUtil.text().formatNumber(voteCountData.getTotalVoteCount()));

            contestHeaderInfoLayout.setVisibility(VISIBLE);
            infoDivider.setVisibility(VISIBLE);
        }

        // In the hidden case these checks find the text already showing and do nothing. Otherwise
        // they reveal the counts only when the data is current.
        if(participantCountSwitcher.getCurrentView() != headerParticipantCount && isUpToDate) {
            participantCountSwitcher.showNext();
        }

        if(voteCountSwitcher.getCurrentView() != headerVoteCount && isUpToDate) {
            voteCountSwitcher.showNext();
        }

        boolean isRatingMode = contest.getContestConfig().getRating() != null;
        // INVISIBLE rather than GONE keeps the vote count's space in rating mode, so the other
        // header items do not move.
        voteCountSwitcher.setVisibility(isRatingMode ? INVISIBLE : VISIBLE);
    }

    /**
     * Holds the four subviews of a feature row so rebinding skips repeated lookups.
     */
    public static class InfoViewHolder {

        private final ImageView backgroundCircle;
        private final ImageView icon;
        private final TextView iconCount;
        private final TextView titleText;

        /**
         * The view must already carry LinearLayout.LayoutParams, which holds when it is inflated
         * against a LinearLayout root, because the constructor casts them and sets weight 1 so the
         * rows share the container's spare space.
         */
        public InfoViewHolder(View view) {
            backgroundCircle = view.findViewById(R.id.vote_feature_bg_circle);
            icon = view.findViewById(R.id.vote_feature_icon);
            iconCount = view.findViewById(R.id.vote_feature_icon_count);
            titleText = view.findViewById(R.id.vote_feature_title);

            // set weight of 1
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.weight = 1;
            view.setLayoutParams(layoutParams);
        }

        static ImageView getBackgroundCircle(InfoViewHolder v) {
            return v.backgroundCircle;
        }

        static ImageView getIcon(InfoViewHolder v) {
            return v.icon;
        }

        static TextView getIconCount(InfoViewHolder v) {
            return v.iconCount;
        }

        static TextView getTitleText(InfoViewHolder v) {
            return v.titleText;
        }
    }
}
