package com.belsatro.sdk.util.view.contest;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.VoteListener;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Loads a contest and its participants for the contest screens and hands both to its data
 * listeners (on the UI thread); the last delivery is kept (getContest, getParticipants).
 * <pre>
 * ContestDataLoader.init(activity, contestKey)
 *         .setDataUpdateInterval(TimeUnit.HOURS.toMillis(24))
 *         .setNeedsVoteListener(true)
 *         .addOnDataListener((contest, participants) -> show(contest, participants))
 *         .load();
 * </pre>
 * {@link #load()} gets the contest through {@link BelsatroSDK#getContest} and then the participants
 * through {@link BelsatroSDK#getContestParticipants} (by running number; by most votes, unless the
 * contest hides votes, for ParticipantOrder.MOST_VOTED), or only the participant set with
 * setSingleParticipantKey ({@link BelsatroSDK#getSingleParticipant}, delivered as a list of one),
 * or no participants (null) after setNeedsParticipantList(false). Stored data younger than the data
 * update interval (default 1 hour) is used without fetching; with setNeedsActiveData(true) a
 * running contest uses the shorter active data interval (default 1 minute), as its vote counts
 * change. {@link #forceUpdate()} always fetches. A failed load goes to the error listeners.
 * <p>
 * With setNeedsVoteListener(true) every vote in the contest (BelsatroVoteService) is passed on to
 * the loader's vote listeners and the data is loaded again, unless vote listening is paused
 * (setVoteListeningEnabled) or the listener is disconnected (disconnectVoteListener). With
 * setNeedsFirebaseConnection(true) the contest's live connection (ContestFirebaseConnection) loads
 * the data again when the backend changes it. Both end with the lifecycle of the context, when it
 * has one; deliveries stop once the context is a finished activity.
 */
public class ContestDataLoader {

    public interface OnDataListener {
        void onData(BelsatroContestData contest, List<BelsatroParticipantData> participants);
    }

    public interface OnErrorListener {
        void onError(int errorCode, String message);
    }

    private final WeakReference<Context> contextRef;
    private final String contestKey;

    private long dataUpdateInterval = TimeUnit.HOURS.toMillis(1);
    private long activeDataUpdateInterval = TimeUnit.MINUTES.toMillis(1);
    private FetchContestParticipants.ParticipantOrder participantOrder;
    private String singleParticipantKey;
    private boolean needsParticipantList = true;
    private boolean needsActiveData;
    private boolean needsVoteListener;
    private boolean needsFirebaseConnection;
    private boolean voteListeningEnabled = true;
    private boolean voteListenerConnected = true;

    private final List<OnDataListener> dataListeners = new ArrayList<>();
    private final List<OnErrorListener> errorListeners = new ArrayList<>();
    private final List<VoteListener> voteListeners = new ArrayList<>();

    private BelsatroContestData contest;
    private List<BelsatroParticipantData> participants;

    private boolean voteListenerRegistered;
    private boolean firebaseStarted;
    private boolean lifecycleObserved;

    private final VoteListener serviceVoteListener = (contest, participant, votes) -> {
        if (!voteListeningEnabled) return;
        for (VoteListener listener : new ArrayList<>(voteListeners)) listener.onVote(contest, participant, votes);
        load();
    };

    private ContestDataLoader(Context context, String contestKey) {
        this.contextRef = new WeakReference<>(context);
        this.contestKey = contestKey;
    }

    public static ContestDataLoader init(Context context, String contestKey) {
        return new ContestDataLoader(context, contestKey);
    }

    // ---------------------------------------- Settings -----------------------------------------

    public ContestDataLoader setDataUpdateInterval(long dataUpdateInterval) {
        this.dataUpdateInterval = dataUpdateInterval;
        return this;
    }

    public ContestDataLoader setActiveDataUpdateInterval(long activeDataUpdateInterval) {
        this.activeDataUpdateInterval = activeDataUpdateInterval;
        return this;
    }

    public ContestDataLoader setParticipantOrder(FetchContestParticipants.ParticipantOrder participantOrder) {
        this.participantOrder = participantOrder;
        return this;
    }

    public ContestDataLoader setSingleParticipantKey(String singleParticipantKey) {
        this.singleParticipantKey = singleParticipantKey;
        return this;
    }

    public ContestDataLoader setNeedsParticipantList(boolean needsParticipantList) {
        this.needsParticipantList = needsParticipantList;
        return this;
    }

    public ContestDataLoader setNeedsActiveData(boolean needsActiveData) {
        this.needsActiveData = needsActiveData;
        return this;
    }

    public ContestDataLoader setNeedsVoteListener(boolean needsVoteListener) {
        this.needsVoteListener = needsVoteListener;
        updateVoteListener();
        return this;
    }

    public ContestDataLoader setNeedsFirebaseConnection(boolean needsFirebaseConnection) {
        this.needsFirebaseConnection = needsFirebaseConnection;
        return this;
    }

    /**
     * Pauses (false) or resumes reacting to votes, e.g. while pending votes are being sent.
     */
    public void setVoteListeningEnabled(boolean voteListeningEnabled) {
        this.voteListeningEnabled = voteListeningEnabled;
    }

    /**
     * Listens to votes again (when the loader needs a vote listener), e.g. when the screen resumes.
     */
    public void connectVoteListener() {
        voteListenerConnected = true;
        updateVoteListener();
    }

    /**
     * Stops listening to votes until connectVoteListener, e.g. while the screen is paused.
     */
    public void disconnectVoteListener() {
        voteListenerConnected = false;
        updateVoteListener();
    }

    // ---------------------------------------- Listeners ----------------------------------------

    /**
     * Adds a data listener; null removes all of them.
     */
    public ContestDataLoader addOnDataListener(OnDataListener listener) {
        if (listener == null) {
            dataListeners.clear();
        } else if (!dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
        return this;
    }

    public ContestDataLoader removeOnDataListener(OnDataListener listener) {
        dataListeners.remove(listener);
        return this;
    }

    /**
     * Adds an error listener; null removes all of them.
     */
    public ContestDataLoader addOnErrorListener(OnErrorListener listener) {
        if (listener == null) {
            errorListeners.clear();
        } else if (!errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
        return this;
    }

    /**
     * Told about every vote in the contest while the loader listens to votes.
     */
    public ContestDataLoader addVoteListener(VoteListener listener) {
        if (listener != null && !voteListeners.contains(listener)) voteListeners.add(listener);
        return this;
    }

    // ---------------------------------------- Data ---------------------------------------------

    /**
     * The contest of the last delivery, or null.
     */
    public BelsatroContestData getContest() {
        return contest;
    }

    /**
     * The participants of the last delivery, or null.
     */
    public List<BelsatroParticipantData> getParticipants() {
        return participants;
    }

    public void load() {
        load(false);
    }

    /**
     * Loads the contest and participants from the backend, whatever their age.
     */
    public void forceUpdate() {
        load(true);
    }

    private void load(boolean force) {
        observeLifecycle();
        updateVoteListener();
        startFirebaseConnection();

        loadContest(force ? 0 : getUpdateInterval());
    }

    private void loadContest(long interval) {
        BelsatroSDK.getContest(contestKey)
                .setUpdateInterval(interval)
                .onError(this::deliverError)
                .onData(loadedContest -> {
                    if (loadedContest == null) {
                        deliver(null, null);
                    } else if (needsActiveData && loadedContest.isRunning() && interval > activeDataUpdateInterval) {
                        // Not known to run before this load: the contest and its participants are
                        // loaded again with the active data interval.
                        loadContest(activeDataUpdateInterval);
                    } else {
                        loadParticipants(loadedContest, interval);
                    }
                })
                .load();
    }

    private long getUpdateInterval() {
        if (needsActiveData && contest != null && contest.isRunning()) {
            return Math.min(dataUpdateInterval, activeDataUpdateInterval);
        }
        return dataUpdateInterval;
    }

    private void loadParticipants(BelsatroContestData loadedContest, long interval) {
        if (singleParticipantKey != null) {
            BelsatroSDK.getSingleParticipant(singleParticipantKey)
                    .setUpdateInterval(interval)
                    .onError(this::deliverError)
                    .onData(participant -> {
                        List<BelsatroParticipantData> list = new ArrayList<>();
                        list.add(participant);
                        deliver(loadedContest, list);
                    })
                    .load();
        } else if (needsParticipantList) {
            String sortField = participantOrder == FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER ? "runningNumber" : null;
            BelsatroSDK.getContestParticipants(contestKey, sortField)
                    .setUpdateInterval(interval)
                    .onError(this::deliverError)
                    .onData(loaded -> {
                        List<BelsatroParticipantData> list = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
                        if (participantOrder == FetchContestParticipants.ParticipantOrder.MOST_VOTED) {
                            BelsatroVoteService.checkParticipantOrder(loadedContest, list, 1);
                        }
                        deliver(loadedContest, list);
                    })
                    .load();
        } else {
            deliver(loadedContest, null);
        }
    }

    private void deliver(BelsatroContestData loadedContest, List<BelsatroParticipantData> loadedParticipants) {
        contest = loadedContest;
        participants = loadedParticipants;
        if (isContextFinished()) return;
        for (OnDataListener listener : new ArrayList<>(dataListeners)) listener.onData(loadedContest, loadedParticipants);
    }

    private void deliverError(int errorCode, String message) {
        if (isContextFinished()) return;
        for (OnErrorListener listener : new ArrayList<>(errorListeners)) listener.onError(errorCode, message);
    }

    // ---------------------------------------- Live updates -------------------------------------

    private void updateVoteListener() {
        boolean listen = needsVoteListener && voteListenerConnected && contestKey != null && !isContextFinished();
        if (listen && !voteListenerRegistered) {
            BelsatroVoteService.getInstance().addVoteListener(contestKey, null, serviceVoteListener);
            voteListenerRegistered = true;
        } else if (!listen && voteListenerRegistered) {
            BelsatroVoteService.getInstance().removeListener(contestKey, null, serviceVoteListener);
            voteListenerRegistered = false;
        }
    }

    private void startFirebaseConnection() {
        LifecycleOwner owner = getLifecycleOwner();
        if (!needsFirebaseConnection || firebaseStarted || owner == null || contestKey == null) return;
        ContestFirebaseConnection.init(contestKey).setOnUpdate(this::load).startConnection(owner);
        firebaseStarted = true;
    }

    private void observeLifecycle() {
        LifecycleOwner owner = getLifecycleOwner();
        if (lifecycleObserved || owner == null) return;
        lifecycleObserved = true;
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner source) {
                needsVoteListener = false;
                updateVoteListener();
            }
        });
    }

    private LifecycleOwner getLifecycleOwner() {
        Context context = contextRef.get();
        while (context instanceof ContextWrapper && !(context instanceof LifecycleOwner)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
    }

    private boolean isContextFinished() {
        Context context = contextRef.get();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
