/*
 * Connects a participant skin to the card and keeps what it shows in step with storage and votes.
 * Data comes in through update or updateNoLoad; setupSkin reuses or rebuilds the skin, and render
 * passes it the index, parent styles and data, then sets the voted padding. loadStored reads the
 * stored rows in a background transaction and renders them only if the keys still match the
 * current data. Attaching and detaching register the skin with the screen's lifecycle and start or
 * stop vote listening, so listening only runs while attached.
 */
package com.belsatro.sdk.util.view.contest.skin;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.mini.MiniVoteRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.DefaultRatingParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.normal.NoButtonParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.poll.PollParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.reaction.ReactionParticipantSkin;
import com.belsatro.sdk.util.view.contest.skin.result.ResultParticipantSkin;

import java.util.Map;
import java.util.TreeMap;

/**
 * A card that shows one participant of a contest through a skin chosen by key:
 * "no_button" (NoButtonParticipantSkin), "poll" or "poll_text" (PollParticipantSkin), "reaction"
 * (ReactionParticipantSkin), "result" or "results" (ResultParticipantSkin), "mini"
 * (MiniVoteParticipantSkin) and anything else, null included, the default skin
 * (DefaultParticipantSkin); in a rating contest "mini" and the default become their rating skins.
 * A new skin is made when the key or the contest changes.
 * <p>
 * {@link #updateNoLoad} shows the data as given. {@link #update} shows it too, then shows the
 * stored contest and participant (which the vote service keeps up to date), and while the view is
 * attached it shows them again after every vote for the participant.
 * <p>
 * While the user has voted for the participant, the card's content is inset by the voted padding,
 * so its background frames it.
 */
public class BelsatroParticipantView extends CardView {

    /**
     * Sorted by index, so render hands the parent styles to the skin's style engine in ascending
     * index order; a second style at the same index replaces the first.
     */
    private final Map<Integer, BelsatroStyle> parentStyles = new TreeMap<>();
    /**
     * Kept as one instance so the same reference can be given to removeListener; it ignores the
     * event's arguments and just reloads the stored rows.
     */
    private final VoteListener voteListener = (contest, participant, votes) -> loadStored();

    private AbstractParticipantSkin skin;
    private View skinView;
    /**
     * skinKey and skinContestKey record what the current skin was built for; setupSkin compares
     * against them to decide whether to rebuild.
     */
    private String skinKey;
    private String skinContestKey;

    private BelsatroContestData contest;
    private BelsatroParticipantData participant;
    private int participantIndex = -1;
    private float aspectRatio;
    private int votedPadding;

    /**
     * The registered contest and participant keys are kept apart from the data, because removal
     * must use the keys that were registered even after the data has changed.
     */
    private boolean listening;
    private String listenContestKey;
    private String listenParticipantKey;

    public BelsatroParticipantView(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroParticipantView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroParticipantView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setCardElevation(0);
        setCardBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * A style under the participant's and the contest's styles; the index orders parent styles
     * (lower first).
     */
    public void addParentStyle(int index, BelsatroStyle style) {
        // A null style is ignored; added styles reach the skin on the next render, not at once.
        if (style != null) parentStyles.put(index, style);
    }

    /**
     * The participant's place in its list, 0 based; -1 for none.
     */
    public void setParticipantIndex(int index) {
        participantIndex = index;
        // render does nothing until a skin, a contest and a participant are all set.
        render();
    }

    /**
     * Width to height ratio of the card, e.g. 0.75 for a card a third taller than wide; 0 for none.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Only layout is requested, since onMeasure derives the height from the ratio.
        requestLayout();
    }

    public void setVotedPadding(int votedPadding) {
        this.votedPadding = votedPadding;
        render();
    }

    public void update(BelsatroContestData contest, BelsatroParticipantData participant, String skinKey) {
        updateNoLoad(contest, participant, skinKey);
        // Order matters: the new data must be set before listening so the listener uses the new
        // keys, and loadStored then swaps in the stored copies later.
        updateVoteListening();
        loadStored();
    }

    public void updateNoLoad(BelsatroContestData contest, BelsatroParticipantData participant, String skinKey) {
        this.contest = contest;
        this.participant = participant;
        // The fields are assigned even when null, which makes render and loadStored do nothing;
        // the existing skin view stays as it was.
        if (contest == null || participant == null) return;
        // A null key becomes "default", which falls into makeSkin's default branch; a switch on a
        // null string would throw.
        setupSkin(skinKey != null ? skinKey : "default");
        render();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With width 300 px and ratio 0.75 the height is forced to exactly 400 px; an UNSPECIFIED
        // width has no real size, so the ratio is skipped then.
        if (aspectRatio > 0 && width > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LifecycleOwner owner = getLifecycleOwner();
        // Registers the skin again after onDetachedFromWindow removed it from the lifecycle.
        if (skin != null && owner != null) owner.getLifecycle().addObserver(skin);
        updateVoteListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listening stops before the detach, so no vote reload runs against a detached view.
        stopVoteListening();
        LifecycleOwner owner = getLifecycleOwner();
        if (skin != null && owner != null) owner.getLifecycle().removeObserver(skin);
        super.onDetachedFromWindow();
    }

    private void setupSkin(String key) {
        // The skin is reused only when both the key and the contest key are unchanged; a new
        // participant in the same contest keeps the current skin.
        if (skin != null && key.equals(skinKey) && CTextUtils.isSame(contest.getKey(), skinContestKey)) return;
        LifecycleOwner owner = getLifecycleOwner();
        // The old skin's view is removed and the skin unregistered from the lifecycle, so it gets
        // no further lifecycle events.
        if (skin != null) {
            removeView(skinView);
            if (owner != null) owner.getLifecycle().removeObserver(skin);
        }
        skinKey = key;
        skinContestKey = contest.getKey();
        // A contest whose config has a rating gets the rating variant of the mini and default
        // skins.
        skin = makeSkin(key, contest.getContestConfig().getRating() != null);
        // parentView must be set before createView, as AbstractParticipantSkin requires.
        skin.parentView = this;
        skinView = skin.createView(getContext());
        addView(skinView);
        if (owner != null) owner.getLifecycle().addObserver(skin);
    }

    private static AbstractParticipantSkin makeSkin(String key, boolean rating) {
        // Each skin gets its own style engine, so styles set on one skin do not carry over to the
        // next.
        StyleUtilEngine style = new StyleUtilEngine();
        switch (key) {
            case "no_button":
                return new NoButtonParticipantSkin(style);
            case "poll":
            case "poll_text":
                return new PollParticipantSkin(style);
            case "reaction":
                return new ReactionParticipantSkin(style);
            case "result":
            case "results":
                return new ResultParticipantSkin(style);
            case "mini":
                return rating ? new MiniVoteRatingParticipantSkin(style) : new MiniVoteParticipantSkin(style);
            default:
                return rating ? new DefaultRatingParticipantSkin(style) : new DefaultParticipantSkin(style);
        }
    }

    private void render() {
        if (skin == null || contest == null || participant == null) return;
        // The index is set before skin.update because the running number is read while the skin
        // updates.
        skin.index = participantIndex;
        for (Map.Entry<Integer, BelsatroStyle> entry : parentStyles.entrySet()) {
            skin.styleUtil.addParentStyle(entry.getKey(), entry.getValue());
        }
        skin.update(participant, contest);
        // With votedPadding 8 a voted participant gets 8 px on every side, otherwise 0.
        int padding = participant.getVoteCountData().hasVoted() ? votedPadding : 0;
        setContentPadding(padding, padding, padding, padding);
    }

    /**
     * Shows the stored contest and participant, when both are stored.
     */
    private void loadStored() {
        if (contest == null || participant == null) return;
        // The keys are captured now because the fields can change before the background read
        // returns.
        final String contestKey = contest.getKey();
        final String participantKey = participant.getKey();
        BelsatroRealmHelper.read(realm -> {
            BelsatroContestData storedContest = realm.where(BelsatroContestData.class).equalTo("key", contestKey).findFirst();
            BelsatroParticipantData storedParticipant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
            // When either row is not stored the result is null and the current data stays shown;
            // copyFromRealm gives objects detached from the realm, usable after the transaction
            // ends.
            if (storedContest == null || storedParticipant == null) return null;
            return new Object[]{realm.copyFromRealm(storedContest), realm.copyFromRealm(storedParticipant)};
        }).onResult(stored -> {
            // The result is dropped if the data was cleared or its keys changed meanwhile, so a
            // slow read cannot overwrite newer data.
            if (stored == null || contest == null || participant == null
                    || !CTextUtils.isSame(contestKey, contest.getKey()) || !CTextUtils.isSame(participantKey, participant.getKey())) {
                return;
            }
            contest = (BelsatroContestData) stored[0];
            participant = (BelsatroParticipantData) stored[1];
            render();
        }).runTransactionAsync();
    }

    private void updateVoteListening() {
        String contestKey = contest != null ? contest.getKey() : null;
        String participantKey = participant != null ? participant.getKey() : null;
        // Nothing to do when already listening for the same contest and participant.
        if (listening && CTextUtils.isSame(contestKey, listenContestKey) && CTextUtils.isSame(participantKey, listenParticipantKey)) return;
        stopVoteListening();
        // Listening needs the view attached and both keys; onAttachedToWindow calls this again to
        // start it.
        if (!isAttachedToWindow() || contestKey == null || participantKey == null) return;
        listenContestKey = contestKey;
        listenParticipantKey = participantKey;
        BelsatroVoteService.getInstance().addVoteListener(contestKey, participantKey, voteListener);
        listening = true;
    }

    private void stopVoteListening() {
        // Removal only runs for a registration that was made, with the keys it was made with.
        if (!listening) return;
        BelsatroVoteService.getInstance().removeListener(listenContestKey, listenParticipantKey, voteListener);
        listening = false;
    }

    private LifecycleOwner getLifecycleOwner() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until a LifecycleOwner is found; null means the skin is
        // never registered with a lifecycle.
        while (context instanceof ContextWrapper && !(context instanceof LifecycleOwner)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
    }
}
