/*
 * Builds the lower voting panel for one contest participant: the vote button, a remove-vote
 * button, total votes and share of the contest, title and number, a buy-more shortcut to the shop
 * and a share button. The host sets the position with setIndex and then passes contest and
 * participant to setData, which redraws the panel. The redraw first asks the vote service whether
 * any vote can be given, and every view change happens inside that callback. Opening the shop
 * stores a ShopMessageHelper, which the next onResume notifies once and then drops.
 */
package com.belsatro.sdk.activity.contest.vote.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.purchase.ShopMessageHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.BelsatroVoteButton;

public class BelsatroVoteBottomFragment extends BelsatroContentFragment {
    public View controlLayout;
    public View countsLayout;
    public BelsatroVoteButton voteButton;
    public CardView unvoteLayout;
    public ImageButton unvoteButton;
    public TextView numberText;
    public TextView titleText;
    public TextView votePercentageText;
    public View votePercentageDivider;
    public TextView voteCount;
    public ImageView totalVoteIcon;
    public Button buyMoreButton;
    public ImageButton shareButton;

    /**
     * Null until setData runs; while either this or participant is null, updateContent changes
     * nothing.
     */
    public BelsatroContestData contest;
    public BelsatroParticipantData participant;
    /**
     * Zero-based position of the participant, used for the shown number only when the participant
     * has no number string of its own.
     */
    public int index;

    /**
     * Set by onBuyMoreClick just before the shop opens, and read and cleared by onResume.
     */
    public ShopMessageHelper shopHelper;
    public final BelsatroVoteService voteService = BelsatroVoteService.getInstance();

    @Override
    public final int getLayout() {
        return R.layout.belsatro_vote_bottom_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        controlLayout = findViewById(R.id.belsatro_vote_bottom_fragment_control_layout);
        countsLayout = findViewById(R.id.belsatro_vote_bottom_fragment_counts_layout);
        voteButton = findViewById(R.id.belsatro_vote_bottom_fragment_vote_button);
        unvoteLayout = findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button_layout);
        unvoteButton = findViewById(R.id.belsatro_vote_bottom_fragment_unvote_button);
        numberText = findViewById(R.id.belsatro_vote_bottom_fragment_number_text);
        titleText = findViewById(R.id.belsatro_vote_bottom_fragment_title_text);
        votePercentageText = findViewById(R.id.belsatro_vote_bottom_fragment_vote_percentage_text);
        votePercentageDivider = findViewById(R.id.belsatro_vote_bottom_fragment_vote_percentage_divider);
        voteCount = findViewById(R.id.belsatro_vote_bottom_fragment_vote_count);
        totalVoteIcon = findViewById(R.id.belsatro_vote_bottom_fragment_total_vote_icon);
        buyMoreButton = findViewById(R.id.belsatro_vote_bottom_fragment_buy_more_button);
        shareButton = findViewById(R.id.belsatro_vote_bottom_fragment_share_button);

        unvoteButton.setOnClickListener(v -> {
            // The button can be tapped before setData has run, so the tap is ignored until both
            // objects exist; otherwise it announces the change for accessibility and then asks the
            // service to remove the vote.
            if (contest != null && participant != null){
                BelsatroUtil.accessibility(unvoteButton).announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_vote_button_not_vote_content));
                voteService.setUnVote(contest.getKey(), participant.getKey(), null, null);
            }
        });

        voteButton.setVoteCountVisible(false);
        buyMoreButton.setOnClickListener(this::onBuyMoreClick);
        voteButton.requestFocus();
        unvoteButton.requestFocus();
        BelsatroUtil.accessibility(unvoteButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_un_vote_button_content));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifies the helper only on the first resume after the shop was opened, then clears it
        // so that later resumes don't notify it again.
        if (shopHelper != null) {
            shopHelper.onReturnFromShop();
        }
        shopHelper = null;
    }

    public void setData(BelsatroContestData contestData, BelsatroParticipantData participantData){
        contest = contestData;
        participant = participantData;
        // Redraws with the new pair; setIndex must come first, or the fallback number shows the
        // previous index.
        updateContent();
    }

    public void setIndex(int index){
        this.index = index;
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (participant != null && contest != null) {
            // canVote may arrive as null; the vote button treats null the same as false.
            BelsatroVoteService.canGiveAnyVote(contest, participant, canVote -> {
                // These counts are the user's own free and paid votes for this participant, not
                // totals across all users.
                BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();

                final long freeVoteCount = myVotes.getFreeCount();
                final long paidVoteCount = myVotes.getPaidCount();
                final long maxPaidVotesInContest = contest.getMaxPaidVotesInContest();
                final long maxPaidVotesPerParticipant = contest.getMaxPaidVotesPerParticipant();
                final long voteAvailable;
                // Paid votes left for the buy-more dimming: with a contest cap of 10 and 7 paid
                // votes already given across the contest, 3 remain; with no contest cap, a
                // per-participant cap of 5 and 5 paid votes here, 0 remain.
                if (maxPaidVotesInContest > 0){
                    //Max paid votes in contest is used only when it is valid.
                    voteAvailable = maxPaidVotesInContest - contest.getVoteCountData().getMyVotes().getPaidCount();
                } else {
                    voteAvailable = maxPaidVotesPerParticipant - paidVoteCount;
                }
                final boolean votesAreHidden = contest.isVotesHidden();

                // vote button styles
                contest.getContestConfig().getVoteButton();
                // The icon is configured even when votes are hidden, so it is ready if a later
                // redraw shows it.
                BelsatroVoteService.setupVoteIcon(totalVoteIcon, participant);
                if (votesAreHidden){
                    totalVoteIcon.setVisibility(View.GONE);
                } else {
                    totalVoteIcon.setVisibility(View.VISIBLE);
                }

                //Vote button
                voteButton.setContestKey(contest.getKey());
                voteButton.setParticipantKey(participant.getKey());
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift when voting becomes possible.
                voteButton.setVisibility(canVote != null && canVote ? View.VISIBLE : View.INVISIBLE);

                //Total votes
                final long totalVotes = participant.getVoteCountData().getTotalVoteCount();
                BelsatroUtil.text(voteCount).formatNumber(totalVotes);
                voteCount.setVisibility(votesAreHidden ? View.GONE : View.VISIBLE);

                //Vote percentage
                final int percentage = BelsatroUtil.text().getPercentage(totalVotes, contest.getVoteCountData().getTotalVoteCount());
                votePercentageText.setText(votePercentageText.getContext().getString(R.string.belsatro_percentage_format, percentage));
                // Text and divider use INVISIBLE when votes are hidden, keeping their space, while
                // the count and the icon above use GONE.
                votePercentageText.setVisibility(votesAreHidden ? View.INVISIBLE : View.VISIBLE);
                votePercentageDivider.setVisibility(votesAreHidden ? View.INVISIBLE : View.VISIBLE);

                //Title and texts
                String titleString = participant.getTitle();
                if (titleString != null) {
                    // The title is rendered as HTML through the text helper, and a null title
                    // clears the field.
                    BelsatroUtil.text(titleText).html(titleString);
                } else {
                    titleText.setText(null);
                }

                String numberString = participant.getNumberString();
                // For example, a participant at index 0 with an empty number string is shown as
                // "1".
                if (TextUtils.isEmpty(numberString)){
                    //No data set, used participant index
                    numberString = String.valueOf(index + 1);
                }
                // If votes hidden and participant order is most voted, then number should not be visible
                if (votesAreHidden && FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contest.getContestConfig().getParticipantOrder())){
                    // The text is cleared as well as hidden, so no stale number remains from an
                    // earlier participant.
                    numberText.setVisibility(View.GONE);
                    numberText.setText(null);
                } else {
                    numberText.setText(numberString);
                    numberText.setVisibility(View.VISIBLE);
                }

                //Remove vote
                if (!contest.isRemoveVoteAllowed() || freeVoteCount + paidVoteCount <= 0 || !contest.isRunning()) {
                    // Hidden when removal is not allowed, when the user has no free or paid votes
                    // on this participant, or when the contest is not running. Elevation is set to
                    // zero so no shadow shows, and the button is disabled so it cannot be tapped
                    // while invisible.
                    unvoteLayout.setVisibility(View.INVISIBLE);

                    BelsatroUtil.view(unvoteLayout).changeViewElevation(0);
                    unvoteButton.setEnabled(false);

                } else {
                    unvoteLayout.setVisibility(View.VISIBLE);

                    // The shadow depth comes from the margin_half dimension, in pixels.
                    final float elevation = BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.margin_half);
                    BelsatroUtil.view(unvoteLayout).changeViewElevation(elevation);
                    unvoteButton.setEnabled(true);
                }

                // Buy more
                if (!contest.isPaidVoteAllowed() || !contest.isRunning() || TextUtils.isEmpty(contest.getShopKey())) {
                    // Hidden and disabled when paid votes are off, the contest is not running, or
                    // there is no shop key to open.
                    BelsatroUtil.view(buyMoreButton).setVisibility(View.INVISIBLE);
                    buyMoreButton.setEnabled(false);
                } else {
                    buyMoreButton.setEnabled(true);

                    // The button stays enabled but is dimmed to 0.2 when no paid votes remain and
                    // the per-participant cap is not negative. For example, a cap of 5 with 5 paid
                    // gives 0 remaining and dims it; a negative cap with no contest cap never
                    // dims.
                    BelsatroUtil.view(buyMoreButton).setVisibility(View.VISIBLE)
                            .changeViewAlpha(voteAvailable <= 0 && maxPaidVotesPerParticipant >= 0 ? 0.2F : 1.0F);
                }

                if ("ordering".equals(contest.getContestType())){
                    // For ordering contests, both the control row and the counts row are removed
                    // after being configured.
                    controlLayout.setVisibility(View.GONE);
                    countsLayout.setVisibility(View.GONE);
                }

                // Runs on every redraw, so the share target follows the current participant.
                updateShareButton(participant);
            });
        }
    }

    /**
     * Shows a share button only when the share resource flag is on and the share helper returns a
     * share for the data; otherwise the button is GONE. If called before the layout exists,
     * shareButton is null and nothing happens.
     */
    public final void updateShareButton(BelsatroParticipantData data) {
        if (shareButton == null) return;

        // Share disabled from res values.
        if (!BelsatroSettings.getContext().getResources().getBoolean(R.bool.belsatro_participant_share_enabled)) {
            logDebug("Participant share disabled");
            shareButton.setVisibility(View.GONE);
            return;
        }

        BelsatroUtil.share().getShare(data, share -> {
            final int visibility;
            if (share == null){
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            shareButton.setVisibility(visibility);
            // When there is no share, the method stops after hiding the button, so no listener or
            // icon is set.
            if (share == null) return;

            shareButton.setOnClickListener(share.getOnBelsatroClickListener());
            // A share without its own icon falls back to the gray share drawable.
            if (share.getIcon() == null) {
                shareButton.setImageResource(R.drawable.belsatro_ic_share_gray);
            } else {
                share.getIcon().getImageChooser().to(shareButton);
            }
        });
    }

    /**
     * Does nothing without data or a contest key; an empty shop key is not checked here, because
     * updateContent already disables the button in that case. The helper is stored before the shop
     * opens, so that onResume can notify it on return.
     */
    public final void onBuyMoreClick(View v) {
        if (contest == null || participant == null || TextUtils.isEmpty(contest.getKey())) return;
        shopHelper = ShopMessageHelper.onShopOpen(participant.getKey());
        new OnBelsatroContentClick()
                .setTarget("shop")
                .setKey(contest.getShopKey())
                .setContestKey(contest.getKey())
                .setParticipantKey(participant.getKey())
                .openContent();
    }
}
