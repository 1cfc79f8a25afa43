/*
 * Shows a contest's participants as a vertical list of full-width cards, each told its position,
 * and reloads the list as vote data changes. setContent stores the key and style, may start a
 * Firebase connection that calls updateContent, shows the spinner and asks a ContestDataLoader to
 * load. The loader's data callback rebuilds the list, and its error callback clears it. Cards are
 * reused by position from holderList. The lifecycle callbacks detach the loader's listeners on
 * pause, and reattach them and reload on resume.
 */
package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleLinearLayout;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroInlineVotingPollView extends BelsatroLifecycleLinearLayout {

    private static final String TAG = "C-InlinePollView";

    private String contestKey;
    /**
     * May be null, in which case bindHolder skips adding a parent style to the cards.
     */
    private BelsatroStyle parentStyle;
    private ContestDataLoader contestDataLoader;
    /**
     * Holders indexed by list position. Reloads reuse the holder at each index and append new ones
     * only when the list grew; reset empties the list.
     */
    private final List<ParticipantPollVH> holderList = new ArrayList<>();

    private ProgressBar loadingSpinner;

    public BelsatroInlineVotingPollView(Context context) {
        super(context);
        init();
    }

    public BelsatroInlineVotingPollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroInlineVotingPollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. The spinner is kept in a field because later rebuilds
     * remove it, and startLoading adds it back.
     */
    private void init() {
        setLogTag("C-InlineVotePoll");

        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_simple_layout, this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        loadingSpinner = findViewById(R.id.belsatro_inline_voting_grid_layout_loading_spinner);
        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, BelsatroSettings.getColor(R.color.belsatro_green));
    }

    /**
     * Replaces all cards with the spinner until the loader's data or error callback rebuilds or
     * clears the view.
     */
    private void startLoading() {
        removeAllViews();
        addView(loadingSpinner);
        loadingSpinner.setVisibility(VISIBLE);
    }

    /**
     * Hides the card and clears its key when there is no context or participant. Otherwise it
     * updates the card with the "poll_text" argument and, when the holder's key matches, shows the
     * card and passes the list index. onContestDataLoaded sets that key just before calling, so a
     * bound card is shown with its position.
     */
    private void bindHolder(ParticipantPollVH holder, BelsatroContestData data, BelsatroParticipantData participantData, int index) {
        if (getContext() == null || participantData == null) {
            holder.currentParticipantKey = null;
            holder.itemView.setVisibility(GONE);
            return;
        }

        if(parentStyle != null) {
            holder.participantView.addParentStyle(2, parentStyle);
        }
        holder.participantView.update(data, participantData, "poll_text");

        String key = participantData.getKey();
        if (TextUtils.equals(holder.currentParticipantKey, key)) {
            holder.itemView.setVisibility(VISIBLE);
            holder.participantView.setParticipantIndex(index);
        } else {
            holder.itemView.setVisibility(GONE);
        }
    }

    private ParticipantPollVH createHolder() {
        BelsatroParticipantView participantView = new BelsatroParticipantView(getContext());
        return new ParticipantPollVH(participantView);
    }

    /**
     * A new non-empty key that differs from the current one detaches and drops the old loader, so
     * a fresh loader is built for it. An empty key still replaces the stored key and style but
     * returns before loading, which leaves the current children and any loader in place. The
     * Firebase connection starts on every call with a non-empty key when the config allows it and
     * a lifecycle owner exists.
     */
    public void setContent(String contestKey, BelsatroStyle parentStyle) {
        if (contestDataLoader != null && !CTextUtils.isEmpty(contestKey) && !TextUtils.equals(this.contestKey, contestKey)) {
            contestDataLoader.disconnectVoteListener();
            contestDataLoader
                    .addOnDataListener(null)
                    .addOnErrorListener(null);
            contestDataLoader = null;
        }
        this.parentStyle = parentStyle;
        this.contestKey = contestKey;

        QLog.d(getLogTag(), "setContent() ContestKey[%s]", contestKey);

        if (CTextUtils.isEmpty(contestKey))
            return;

        LifecycleOwner lifecycleOwner = getLifecycleOwner();
        if (BelsatroSettings.config().isContestFirebaseConnectionEnabled() && lifecycleOwner != null) {
            QLog.d(getLogTag(), "Connect to firebase");
            ContestFirebaseConnection.init(contestKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(lifecycleOwner);
        }

        startLoading();

        // Built on the first call with a non-empty key and again when the key changes, with a
        // three-day data interval and a fifteen-minute active data interval. Later calls with the
        // same key reuse it.
        if (contestDataLoader == null)
            contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3))
                    .setActiveDataUpdateInterval(TimeUnit.MINUTES.toMillis(15))
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(true)
                    .addOnDataListener((data, participants) -> onContestDataLoaded(data, participants))
                    .addOnErrorListener((statusCode, errorMessage) -> reset());

        contestDataLoader.load();
    }

    /**
     * Called by Firebase updates and by onResume. It reloads through the existing loader without
     * showing the spinner, so the current cards stay until the data callback replaces them.
     */
    public void updateContent() {
        if (getContext() == null) {
            reset();
            return;
        }

        contestDataLoader.load();
    }

    /**
     * Used as the error callback. It drops all holders so the next load builds new cards, and
     * removes every child, the spinner included.
     */
    private void reset() {
        holderList.clear();
        removeAllViews();
    }

    /**
     * Rebuilds the list on each load, adding cards straight to this view in list order. The loop
     * bound is the count rounded up to an even number, but indexes past the end have no
     * participant and are skipped. With 3 participants, indexes 0 to 3 run and only 0 to 2 add a
     * card. A null or empty list leaves the view empty.
     */
    private void onContestDataLoaded(BelsatroContestData data, List<BelsatroParticipantData> list) {
        removeAllViews();
        ParticipantPollVH holder;
        BelsatroParticipantData participant;
        if (list != null) {

            float count = list.size();
            int rows = (int) Math.ceil(count / 2.0f);
            QLog.d(TAG, "participants[%s] rows[%s]", count, rows);

            for (int participantIndex = 0; participantIndex < rows * 2.0f; participantIndex++) {
                participant = list.size() > participantIndex ? list.get(participantIndex) : null;
                holder = holderList.size() > participantIndex ? holderList.get(participantIndex) : null;

                // Full width with weight 0, so each card takes its own height in the vertical
                // stack and no card is stretched.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);

                if (participant == null)
                    continue;

                if (holder == null) {
                    holder = createHolder();
                    holderList.add(holder);
                }

                // A reused card is still attached from the previous build, and Android throws if a
                // view with a parent is added again, so the card is detached first.
                ViewParent holderParent = holder.itemView.getParent();
                if (holderParent instanceof ViewGroup)
                    ((ViewGroup) holderParent).removeView(holder.itemView);

                // Set before bindHolder so that its key check matches and the card is shown with
                // its index.
                holder.currentParticipantKey = participant.getKey();
                addView(holder.itemView, layoutParams);

                bindHolder(holder, data, participant, participantIndex);
            }
        }
    }

    /**
     * Pairs a participant card with its itemView through RecyclerView.ViewHolder. The corner
     * radius is set once here, so reuse does not repeat it.
     */
    public static class ParticipantPollVH extends RecyclerView.ViewHolder {

        private final BelsatroParticipantView participantView;
        private String currentParticipantKey;

        public ParticipantPollVH(@NonNull BelsatroParticipantView participantView) {
            super(participantView);
            this.participantView = participantView;
            participantView.setRadius(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        }
    }

    /**
     * Restores the loader listeners that onPause set to null, reconnects the vote listener, then
     * reloads. Nothing happens until a non-empty key has been stored.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);

        if (!TextUtils.isEmpty(contestKey)) {

            if (contestDataLoader != null) {
                contestDataLoader
                        .addOnDataListener((contestData, participants) -> onContestDataLoaded(contestData, participants))
                        .addOnErrorListener((errorCode, message) -> reset());
                contestDataLoader.connectVoteListener();
            }

            updateContent();
        }
    }

    /**
     * Disconnects the vote listener and passes null for both loader listeners. The loader is kept
     * so that onResume can reuse it.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);

        if (contestDataLoader != null) {
            contestDataLoader.disconnectVoteListener();
            contestDataLoader
                    .addOnDataListener(null)
                    .addOnErrorListener(null);
        }
    }
}
