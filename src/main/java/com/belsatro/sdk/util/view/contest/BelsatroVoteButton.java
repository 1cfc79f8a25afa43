/*
 * Keeps a vote button in step with the stored contest and participant named by two keys. Setting a
 * key or attaching the view runs refresh, which reads both records and the free-vote check in one
 * asynchronous Realm read, then sets the state. showState is the only place the state becomes the
 * label, colour, spinner, count and clickability. A tap sends a vote or its removal through
 * BelsatroVoteService and refreshes when the call ends. While attached, a listener registered for
 * the current key pair refreshes the button after each vote reported for that pair.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.accessibility.BelsatroVoteButtonAccessibility;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * The vote button of one participant, given by its contest and participant keys. It reads the
 * stored contest and participant and shows one of four states:
 * <ul>
 * <li>loading: while the data is read or a vote is being sent (spinner, not clickable);</li>
 * <li>can vote: a free vote can be given now ({@link BelsatroVoteService#canGiveFreeVote}: the
 * contest runs and the free-vote limits leave one) - green, "Vote"; a tap gives the vote;</li>
 * <li>voted: no free vote can be given and the user has voted for the participant
 * ({@code getVoteCountData().hasVoted()}) - gold when any of those votes were paid, else the
 * primary colour, "Voted"; a tap removes the user's votes when the contest runs and allows
 * removing votes, otherwise the button is not clickable;</li>
 * <li>disabled: no data, or no free vote left and not voted - grey, "Vote", not clickable.</li>
 * </ul>
 * Beside the label it shows everyone's votes for the participant, unless the contest hides votes or
 * the count is switched off. While attached, it reads the data again after every vote for the
 * participant.
 */
public class BelsatroVoteButton extends FrameLayout {

    /**
     * Starts as DISABLED and changes only in refresh, its callbacks and onVoteClick; each change
     * is followed by showState.
     */
    private enum State { LOADING, CAN_VOTE, VOTED, DISABLED }

    private TextView labelText;
    private TextView countText;
    private ProgressBar spinner;
    /**
     * One drawable is used for the whole life of the view: init sets its corners and showState
     * only changes its colour.
     */
    private final GradientDrawable background = new GradientDrawable();
    private BelsatroVoteButtonAccessibility accessibility;

    private String contestKey;
    private String participantKey;
    private BelsatroContestData contest;
    private BelsatroParticipantData participant;
    private State state = State.DISABLED;
    private boolean voteCountVisible = true;

    /**
     * The pair the listener was registered with is kept apart from contestKey and participantKey,
     * so removal still uses the old pair after a key has changed.
     */
    private boolean listening;
    private String listenContestKey;
    private String listenParticipantKey;
    /**
     * The arguments are ignored: any reported vote for the pair causes a fresh read.
     */
    private final VoteListener voteListener = (contest, participant, votes) -> refresh();

    public BelsatroVoteButton(@NonNull Context context) {
        super(context);
        init(context);
    }

    public BelsatroVoteButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroVoteButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the views in code: with density 2, padding is 16 px above and below, 32 px at the
     * sides, and the corner radius is 48 px. The spinner and the label row share the centre of the
     * frame, and showState switches which one is visible. The accessibility helper must exist
     * before showState runs, because showState calls it.
     */
    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        setPadding(2 * padding, padding, 2 * padding, padding);
        background.setCornerRadius(24 * density);
        setBackground(background);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        labelText = new TextView(context);
        labelText.setTextColor(Color.WHITE);
        labelText.setTypeface(Typeface.DEFAULT_BOLD);
        countText = new TextView(context);
        countText.setTextColor(Color.WHITE);
        countText.setPadding(padding, 0, 0, 0);
        content.addView(labelText);
        content.addView(countText);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        spinner = new ProgressBar(context);
        int spinnerSize = (int) (24 * density);
        addView(spinner, new LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER));

        accessibility = new BelsatroVoteButtonAccessibility(this);
        setOnClickListener(v -> onVoteClick());
        showState();
    }

    public void setContestKey(String contestKey) {
        // An unchanged key does nothing, which avoids a needless read; a new key reads again and
        // moves the listener to the new pair.
        if (CTextUtils.isSame(this.contestKey, contestKey)) return;
        this.contestKey = contestKey;
        refresh();
    }

    public void setParticipantKey(String participantKey) {
        if (CTextUtils.isSame(this.participantKey, participantKey)) return;
        this.participantKey = participantKey;
        refresh();
    }

    /**
     * Whether the vote count shows beside the label (as long as the contest does not hide votes).
     */
    public void setVoteCountVisible(boolean voteCountVisible) {
        this.voteCountVisible = voteCountVisible;
        showState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // refresh also calls updateVoteListening, so calling it first here only registers the
        // listener a little earlier.
        updateVoteListening();
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed on detach, so reported votes no longer refresh a button that is
        // off its window.
        stopVoteListening();
        super.onDetachedFromWindow();
    }

    /**
     * Reads the stored contest and participant and shows their state.
     */
    private void refresh() {
        // The listener follows the current keys before any read starts.
        updateVoteListening();
        // The keys are copied for the callbacks: if a key changes during the read, onResult
        // compares the copy with the field and drops the stale result.
        final String contestKey = this.contestKey;
        final String participantKey = this.participantKey;
        if (contestKey == null || participantKey == null) {
            contest = null;
            participant = null;
            state = State.DISABLED;
            showState();
            return;
        }
        state = State.LOADING;
        showState();
        // copyFromRealm gives unmanaged copies that can be used outside the read. The free-vote
        // check runs in the same read, so it sees the same data. The result is {contest,
        // participant, canVote}.
        BelsatroRealmHelper.read(realm -> {
            BelsatroContestData storedContest = realm.where(BelsatroContestData.class).equalTo("key", contestKey).findFirst();
            BelsatroParticipantData storedParticipant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
            // A missing contest or participant gives a null result, which onResult turns into
            // DISABLED.
            if (storedContest == null || storedParticipant == null) return null;
            boolean canVote = BelsatroVoteService.canGiveFreeVote(storedContest, storedParticipant, realm);
            return new Object[]{realm.copyFromRealm(storedContest), realm.copyFromRealm(storedParticipant), canVote};
        }).onAfterTransaction(success -> {
            // When the read fails, the button becomes DISABLED, but only if it is still loading
            // and the contest key is unchanged.
            if (!success && state == State.LOADING && CTextUtils.isSame(contestKey, this.contestKey)) {
                state = State.DISABLED;
                showState();
            }
        }).onResult(result -> {
            if (!CTextUtils.isSame(contestKey, this.contestKey) || !CTextUtils.isSame(participantKey, this.participantKey)) return;
            if (result == null) {
                contest = null;
                participant = null;
                state = State.DISABLED;
            } else {
                contest = (BelsatroContestData) result[0];
                participant = (BelsatroParticipantData) result[1];
                // A free vote outranks a past vote: a participant already voted for still shows
                // CAN_VOTE while a free vote is left.
                if ((Boolean) result[2]) {
                    state = State.CAN_VOTE;
                } else if (participant.getVoteCountData().hasVoted()) {
                    state = State.VOTED;
                } else {
                    state = State.DISABLED;
                }
            }
            showState();
        }).runTransactionAsync();
    }

    private void onVoteClick() {
        if (state == State.CAN_VOTE) {
            state = State.LOADING;
            showState();
            // The success callback and the failure callback both read the data again; only success
            // announces the new vote for accessibility.
            BelsatroVoteService.getInstance().setVote(contestKey, participantKey, (c, p, votes) -> {
                accessibility.updateVote(true);
                refresh();
            }, this::refresh, true);
        } else if (state == State.VOTED && canRemoveVote()) {
            state = State.LOADING;
            showState();
            BelsatroVoteService.getInstance().setUnVote(contestKey, participantKey, (c, p, votes) -> {
                accessibility.updateVote(false);
                refresh();
            }, this::refresh);
        }
    }

    private boolean canRemoveVote() {
        // Before the contest is loaded, contest is null and no removal is offered.
        return contest != null && contest.isRunning() && contest.isRemoveVoteAllowed();
    }

    private void showState() {
        if (labelText == null) return;
        boolean voted = state == State.VOTED;
        // Only VOTED reads "Voted"; every other state, LOADING included, reads "Vote".
        labelText.setText(BelsatroSettings.getString(voted ? R.string.belsatro_voted : R.string.belsatro_vote));

        int color;
        switch (state) {
            case CAN_VOTE:
                color = BelsatroSettings.getColor(R.color.belsatro_green);
                break;
            case VOTED:
                // One paid vote among the user's votes is enough for gold.
                boolean paid = participant != null && participant.getVoteCountData().getMyVotes().getPaidCount() > 0;
                color = BelsatroSettings.getColor(paid ? R.color.belsatro_gold : R.color.belsatro_primary);
                break;
            default:
                color = BelsatroSettings.getColor(R.color.belsatro_gray);
        }
        background.setColor(ColorStateList.valueOf(color));

        boolean loading = state == State.LOADING;
        spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE, so the label keeps its space while the spinner shows.
        labelText.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        // The count needs both loaded records, and it is hidden while loading.
        boolean countShown = voteCountVisible && !loading && participant != null && contest != null && !contest.isVotesHidden();
        countText.setVisibility(countShown ? View.VISIBLE : View.GONE);
        if (countShown) countText.setText(BelsatroUtil.text().formatNumber(participant.getVoteCountData().getTotalVoteCount()));

        // Mirrors the two branches of onVoteClick. Turning off enabled as well as clickable lets
        // the disabled look follow.
        boolean clickable = state == State.CAN_VOTE || (voted && canRemoveVote());
        setClickable(clickable);
        setEnabled(clickable);
        accessibility.hasVoted(voted);
    }

    private void updateVoteListening() {
        // Already listening to the same pair: nothing to change.
        if (listening && CTextUtils.isSame(contestKey, listenContestKey) && CTextUtils.isSame(participantKey, listenParticipantKey)) return;
        stopVoteListening();
        // Registers only while attached and with both keys set; otherwise the listener stays off
        // until the next call.
        if (!isAttachedToWindow() || contestKey == null || participantKey == null) return;
        listenContestKey = contestKey;
        listenParticipantKey = participantKey;
        BelsatroVoteService.getInstance().addVoteListener(contestKey, participantKey, voteListener);
        listening = true;
    }

    private void stopVoteListening() {
        if (!listening) return;
        // Removes the listener with the recorded pair, which may differ from the current keys.
        BelsatroVoteService.getInstance().removeListener(listenContestKey, listenParticipantKey, voteListener);
        listening = false;
    }
}
