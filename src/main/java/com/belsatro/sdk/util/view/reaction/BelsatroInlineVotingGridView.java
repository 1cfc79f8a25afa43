/*
 * Shows a contest's participants as a two-column grid that reloads as vote data changes.
 * setContent stores the key and style, may open a Firebase connection whose updates call
 * updateContent, shows the spinner and asks a ContestDataLoader to load. The loader's data
 * callback rebuilds the rows in onContestDataLoaded, and its error callback clears the view.
 * Participant cards are kept in holderList by position and reused across reloads. The lifecycle
 * callbacks detach the loader's listeners and vote listener on pause, and reattach them and reload
 * on resume.
 */
package com.belsatro.sdk.util.view.reaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class BelsatroInlineVotingGridView extends BelsatroLifecycleLinearLayout {

    private static final String TAG = "C-InlineGridView";

    /**
     * Passed to setAspectRatio for every participant card that ParticipantGridVH builds.
     */
    private static final float PARTICIPANT_ASPECT_RATIO = 0.75f;

    private String contestKey;
    private BelsatroStyle style;
    private ContestDataLoader contestDataLoader;

    private ProgressBar loadingSpinner;

    /**
     * Resolved once per instance and used as the margin on each side of every participant card in
     * the grid.
     */
    private final int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
    /**
     * Holders indexed by participant position. A reload reuses the holder at the same index and
     * appends new ones only when the list grew; reset empties the list.
     */
    private final List<ParticipantGridVH> holderList = new ArrayList<>();

    public BelsatroInlineVotingGridView(@NonNull Context context) {
        super(context);
        init();
    }

    public BelsatroInlineVotingGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelsatroInlineVotingGridView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. The spinner is kept in a field because later rebuilds
     * remove it from the tree, and startLoading adds it back.
     */
    private void init() {
        setLogTag("C-InlineVoteGrid");

        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_inline_voting_simple_layout, this, true);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        loadingSpinner = findViewById(R.id.belsatro_inline_voting_grid_layout_loading_spinner);
        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, BelsatroSettings.getColor(R.color.belsatro_green));
    }

    /**
     * Replaces every child, including any grid rows, with the spinner until the loader's data or
     * error callback rebuilds or clears the view.
     */
    private void startLoading() {
        removeAllViews();
        addView(loadingSpinner);
        loadingSpinner.setVisibility(VISIBLE);
    }

    /**
     * Hides the card and clears its key when there is no context or participant. Otherwise it
     * styles and updates the card, then shows it only if the holder's key matches this
     * participant. onContestDataLoaded sets that key just before calling, so a bound card is
     * shown.
     */
    private void bindHolder(ParticipantGridVH holder, BelsatroContestData data, BelsatroParticipantData participantData) {
        if (getContext() == null || participantData == null) {
            holder.currentParticipantKey = null;
            holder.itemView.setVisibility(GONE);
            return;
        }

        holder.participantView.addParentStyle(2, style);
        holder.participantView.update(data, participantData, "default");

        String key = participantData.getKey();
        if (TextUtils.equals(holder.currentParticipantKey, key)) {
            holder.itemView.setVisibility(VISIBLE);
        } else {
            holder.itemView.setVisibility(GONE);
        }
    }

    private ParticipantGridVH createHolder() {
        BelsatroParticipantView participantView = new BelsatroParticipantView(getContext());
        return new ParticipantGridVH(participantView);
    }

    /**
     * A new non-empty key that differs from the current one detaches and drops the old loader, so
     * a fresh loader is built for the new contest. An empty key still replaces the stored key and
     * style but returns before loading, which leaves the current children and any existing loader
     * in place. The Firebase connection starts on every call with a non-empty key when the config
     * allows it and a lifecycle owner is present.
     */
    public void setContent(String contestKey, BelsatroStyle style) {
        if (contestDataLoader != null && !CTextUtils.isEmpty(contestKey) && !TextUtils.equals(this.contestKey, contestKey)) {
            contestDataLoader.disconnectVoteListener();
            contestDataLoader
                    .addOnDataListener(null)
                    .addOnErrorListener(null);
            contestDataLoader = null;
        }
        this.style = style;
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

        // Built on the first call with a non-empty key and again when the key changes; later calls
        // with the same key reuse this loader and its settings.
        if (contestDataLoader == null)
            contestDataLoader = ContestDataLoader.init(getContext(), contestKey)
                    .setDataUpdateInterval(TimeUnit.DAYS.toMillis(3))
                    .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                    .setNeedsVoteListener(true)
                    .addOnDataListener((data, participants) -> onContestDataLoaded(data, participants))
                    .addOnErrorListener((statusCode, errorMessage) -> reset());

        contestDataLoader.load();
    }

    /**
     * Called by Firebase updates and by onResume. It asks the existing loader to load again
     * without showing the spinner, so the old grid stays until the data callback replaces it.
     */
    public void updateContent() {
        if (getContext() == null) {
            reset();
            return;
        }

        contestDataLoader.load();
    }

    /**
     * Used as the error callback. It drops all holders, so the next load builds new cards, and
     * removes every child, the spinner included, which leaves the view empty.
     */
    private void reset() {
        holderList.clear();
        removeAllViews();
    }

    /**
     * Rebuilds the grid from scratch on each load. rows is the participant count halved and
     * rounded up, and the loop runs over rows * 2 cells so the last row is complete. With 5
     * participants, rows is 3, indexes 0 to 5 run, and index 5 gets an empty filler view. A null
     * list or an empty list (0 rows) leaves the view empty.
     */
    private void onContestDataLoaded(BelsatroContestData data, List<BelsatroParticipantData> list) {
        removeAllViews();
        ParticipantGridVH holder;
        BelsatroParticipantData participant;
        ViewGroup currentRow = null;
        if (list != null) {

            float count = list.size();
            int rows = (int) Math.ceil(count / 2.0f);
            QLog.d(TAG, "participants[%s] rows[%s]", count, rows);

            for (int participantIndex = 0; participantIndex < rows * 2.0f; participantIndex++) {
                participant = list.size() > participantIndex ? list.get(participantIndex) : null;
                holder = holderList.size() > participantIndex ? holderList.get(participantIndex) : null;

                // A new row is inflated at each even index, so indexes 0 and 1 share the first
                // row, 2 and 3 the second, and so on.
                if (currentRow == null || participantIndex % 2.f == 0) {
                    currentRow = (LinearLayout) LayoutInflater.from(getContext())
                            .inflate(R.layout.belsatro_inline_voting_grid_row, this, false);
                    addView(currentRow, getChildCount(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }

                // A WRAP_CONTENT width with weight 1 lets the two cells of a row share the
                // leftover width equally, and the filler view takes part in that split.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

                if (participant == null) { // Empty view fills the unused cell of the last row
                    currentRow.addView(new View(getContext()), layoutParams);
                    continue;
                }

                if (holder == null) {
                    holder = createHolder();
                    holderList.add(holder);
                }

                // A reused card is still attached to a row from the previous build. Android throws
                // if a view that has a parent is added again, so the card is detached first.
                ViewParent holderParent = holder.itemView.getParent();
                if (holderParent instanceof ViewGroup)
                    ((ViewGroup) holderParent).removeView(holder.itemView);

                // Set before bindHolder so that its key check matches and the card is shown.
                holder.currentParticipantKey = participant.getKey();
                layoutParams.setMargins(padding, padding, padding, padding);
                currentRow.addView(holder.itemView, layoutParams);

                bindHolder(holder, data, participant);
            }
        }
    }

    /**
     * Uses RecyclerView.ViewHolder only to pair the card with its itemView. The constructor sets
     * the card's radius, aspect ratio, background colour and voted padding once, so reusing a
     * holder does not repeat them.
     */
    public static class ParticipantGridVH extends RecyclerView.ViewHolder {

        private final BelsatroParticipantView participantView;
        private String currentParticipantKey;

        public ParticipantGridVH(@NonNull BelsatroParticipantView participantView) {
            super(participantView);
            this.participantView = participantView;

            participantView.setRadius(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
            participantView.setAspectRatio(PARTICIPANT_ASPECT_RATIO);
            participantView.setCardBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_green));
            participantView.setVotedPadding(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
        }
    }

    /**
     * onPause passed null listeners to the loader, so they are set again here along with the vote
     * listener before updateContent reloads the data. Nothing happens until setContent has stored
     * a non-empty key.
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
     * Disconnects the vote listener and passes null for both loader listeners. The loader itself
     * is kept so that onResume can reuse it.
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
