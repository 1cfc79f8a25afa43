package com.belsatro.sdk.service.vote;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroContestThanksPopupFragment;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroPopUpVotingThanksData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRatingConfig;
import com.belsatro.sdk.db.realm.model.contest.BelsatroRenewFreeVote;
import com.belsatro.sdk.db.realm.model.contest.VoteCountData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.vote.PerformBackendRating;
import com.belsatro.sdk.service.web.request.vote.PerformBackendVote;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.CTextUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The user's votes in contests: free votes, removing them, the vote counts of ordering contests,
 * ratings and sub-ratings. Star (paid) votes are bought in the contest's shop; this service only
 * says whether one can be given ({@link #canGiveStarVote}).
 * <p>
 * A vote is checked on the device first (login, contest running, free-vote limits), then sent
 * with {@link PerformBackendVote} or {@link PerformBackendRating}. When the server accepts it the
 * user's counts in Realm ({@link VoteCountData}/{@link BelsatroMyVotes} of the participant and of
 * the contest, and the renewal period of free votes) are updated and the vote listeners are told.
 * A vote refused on the device or by the server is reported with the server's error codes
 * ({@link BelsatroValues.ErrorJson}): a toast and the caller's fail callback.
 * <p>
 * Ratings of a contest whose rating config requires all ratings are held as pending votes until
 * {@link #submitPendingVotes} sends them.
 */
public class BelsatroVoteService {

    private static final String TAG = "C-VoteService";

    /** Vote type of {@link #setMultiVote}: sets the user's free votes for the participant. */
    private static final String TYPE_VOTE_ONLY = "voteonly";
    /** Vote type of {@link #setMultiVote} and {@link #setRating}: sets the user's rating. */
    private static final String TYPE_RATING = "rating";

    /** Results of the device-side check of a vote; other values are server error codes. */
    private static final int CHECK_OK = 0;
    private static final int CHECK_NOTHING_TO_DO = 1;
    private static final int CHECK_UNAUTHORIZED = -1;
    private static final int CHECK_NOT_ALLOWED = -2;

    private static final BelsatroVoteService instance = new BelsatroVoteService();

    /** Votes waiting to be sent and votes being sent, oldest first. Guarded by itself. */
    private final List<PendingVote> pendingVotes = new ArrayList<>();
    /** Guarded by itself. */
    private final List<ListenerEntry> listeners = new ArrayList<>();

    private volatile UnAuthorizedVoteListener unAuthorizedVoteListener;

    private BelsatroVoteService() {
    }

    public static BelsatroVoteService getInstance() {
        return instance;
    }

    // ------------------------------------------ Listeners ----------------------------------------

    public void setUnAuthorizedVoteListener(UnAuthorizedVoteListener listener) {
        this.unAuthorizedVoteListener = listener;
    }

    /**
     * Tells the listener about every vote that goes through in the contest; with a participant
     * key only about votes for that participant. Adding the same listener for the same keys again
     * changes nothing.
     */
    public void addVoteListener(String contestKey, String participantKey, VoteListener listener) {
        if (listener == null) return;
        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                if (entry.is(contestKey, participantKey, listener)) return;
            }
            listeners.add(new ListenerEntry(contestKey, participantKey, listener));
        }
    }

    public void removeListener(String contestKey, String participantKey, VoteListener listener) {
        synchronized (listeners) {
            Iterator<ListenerEntry> it = listeners.iterator();
            while (it.hasNext()) {
                if (it.next().is(contestKey, participantKey, listener)) it.remove();
            }
        }
    }

    // ------------------------------------------ Voting -------------------------------------------

    /**
     * Gives one free vote to the participant.
     *
     * @param listener told when the vote went through (may be null)
     * @param onFail   run when the vote was refused (may be null)
     * @param sendNow  false keeps the vote pending until {@link #submitPendingVotes}
     */
    public void setVote(String contestKey, String participantKey, VoteListener listener, Runnable onFail, boolean sendNow) {
        PendingVote vote = new PendingVote(TYPE_VOTE_ONLY, contestKey, participantKey, listener, onFail);
        vote.change = 1;
        prepare(vote, sendNow);
    }

    /**
     * Removes all the user's free votes from the participant (paid votes stay), when the contest
     * allows removing votes.
     */
    public void setUnVote(String contestKey, String participantKey, VoteListener listener, Runnable onFail) {
        PendingVote vote = new PendingVote(TYPE_VOTE_ONLY, contestKey, participantKey, listener, onFail);
        vote.removeAll = true;
        prepare(vote, true);
    }

    /**
     * Sets the user's votes for the participant to a number.
     *
     * @param type       "voteonly" sets the free votes (the change is sent as a free vote, e.g.
     *                   from 2 to 5 sends 3); "rating" sets the rating to votes (or to the
     *                   sub-ratings when given); for "voteonly" the stored count is read at
     *                   once, so this must not run inside realm work
     * @param subRatings sub-rating id to votes, for "rating" (may be null)
     * @param position   the participant's place in an ordering contest, stored with the counts; -1
     *                   for none
     */
    public void setMultiVote(String type, String contestKey, String participantKey, int votes, Map<String, Integer> subRatings,
                             VoteListener listener, Runnable onFail, boolean sendNow, int position) {
        PendingVote vote = new PendingVote(type, contestKey, participantKey, listener, onFail);
        if (TYPE_RATING.equals(type)) {
            vote.rating = votes;
            if (subRatings != null) vote.subRatings.putAll(subRatings);
        } else if (TYPE_VOTE_ONLY.equals(type)) {
            vote.target = votes;
            // The change is worked out now, from the stored count, before the caller stores the
            // new count.
            Integer stored = BelsatroRealmHelper.read(realm -> {
                BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
                return participant != null ? participant.getVoteCountData().getMyVotes().getFreeCount() : 0;
            }).runTransactionSync();
            vote.change = votes - (stored != null ? stored : 0);
        } else {
            QLog.w(TAG, "Unknown vote type[%s]", type);
            fail(vote, CHECK_NOT_ALLOWED, null);
            return;
        }
        vote.position = position;
        prepare(vote, sendNow);
    }

    /**
     * Rates the participant: a single rating in votes, or votes per sub-rating. In a contest
     * whose rating config requires all ratings, the rating is held until
     * {@link #submitPendingVotes}; otherwise it is sent at once.
     */
    public void setRating(String contestKey, String participantKey, Integer rating, Map<String, Integer> subRatings,
                          VoteListener listener, Runnable onFail) {
        PendingVote vote = new PendingVote(TYPE_RATING, contestKey, participantKey, listener, onFail);
        vote.rating = rating;
        if (subRatings != null) vote.subRatings.putAll(subRatings);
        prepare(vote, null);
    }

    /**
     * Sends the contest's pending votes. When the contest requires all ratings, nothing is sent and
     * the result is false unless every stored participant of the contest is rated (pending or
     * already sent). The result (on the UI thread) is true when every vote went through, also when
     * there was nothing to send.
     */
    public void submitPendingVotes(BelsatroContestData contest, BelsatroResultListener<Boolean> listener) {
        if (contest == null) {
            postResult(listener, false);
            return;
        }
        final String contestKey = contest.getKey();
        final BelsatroRatingConfig rating = contest.getContestConfig().getRating();
        final boolean allRequired = rating != null && rating.isAllRatingsRequired();

        BelsatroRealmHelper.read(realm -> !allRequired || isEveryParticipantRated(realm, contestKey))
                .onAfterTransaction(success -> {
                    if (!success) postResult(listener, false);
                })
                .onResult(ready -> {
                    if (!Boolean.TRUE.equals(ready)) {
                        QLog.d(TAG, "Not all participants rated in contest[%s]", contestKey);
                        postResult(listener, false);
                        return;
                    }
                    List<PendingVote> toSend = new ArrayList<>();
                    synchronized (pendingVotes) {
                        for (PendingVote vote : pendingVotes) {
                            if (!vote.sending && CTextUtils.isSame(vote.contestKey, contestKey)) toSend.add(vote);
                        }
                    }
                    if (toSend.isEmpty()) {
                        postResult(listener, true);
                        return;
                    }
                    Batch batch = new Batch(toSend.size(), listener);
                    for (PendingVote vote : toSend) {
                        vote.batch = batch;
                        send(vote);
                    }
                })
                .runTransactionAsync();
    }

    /**
     * Keys of the participants that have votes waiting to be sent, in any contest.
     */
    public Set<String> getPendingVoteParticipantKeys() {
        Set<String> keys = new HashSet<>();
        synchronized (pendingVotes) {
            for (PendingVote vote : pendingVotes) {
                if (!vote.sending) keys.add(vote.participantKey);
            }
        }
        return keys;
    }

    /**
     * Whether the participant has pending votes.
     *
     * @param unsentOnly true counts only votes not yet being sent
     */
    public boolean hasPendingVotes(String participantKey, boolean unsentOnly) {
        synchronized (pendingVotes) {
            for (PendingVote vote : pendingVotes) {
                if (CTextUtils.isSame(vote.participantKey, participantKey) && (!unsentOnly || !vote.sending)) return true;
            }
        }
        return false;
    }

    /**
     * Drops the contest's votes that were not sent yet; votes being sent are kept.
     */
    public void clearUnsentPendingVotes(String contestKey) {
        synchronized (pendingVotes) {
            Iterator<PendingVote> it = pendingVotes.iterator();
            while (it.hasNext()) {
                PendingVote vote = it.next();
                if (!vote.sending && CTextUtils.isSame(vote.contestKey, contestKey)) it.remove();
            }
        }
    }

    /**
     * True (on the UI thread) when the contest has stored participants, the user has voted for
     * every one of them and no vote of the contest waits to be sent.
     */
    public void isAllSubmitted(BelsatroContestData contest, BelsatroResultListener<Boolean> listener) {
        if (contest == null) {
            postResult(listener, false);
            return;
        }
        final String contestKey = contest.getKey();
        BelsatroRealmHelper.read(realm -> {
            List<BelsatroParticipantData> participants = BelsatroParticipantData.getContestParticipants(realm, contestKey, null);
            if (participants.isEmpty()) return false;
            for (BelsatroParticipantData participant : participants) {
                if (!participant.getVoteCountData().hasVoted()) return false;
            }
            synchronized (pendingVotes) {
                for (PendingVote vote : pendingVotes) {
                    if (!vote.sending && CTextUtils.isSame(vote.contestKey, contestKey)) return false;
                }
            }
            return true;
        }).onResult(result -> {
            if (listener != null) listener.onResult(Boolean.TRUE.equals(result));
        }).runTransactionAsync();
    }

    /**
     * Called by the vote requests when the server refused a vote for the participant. Reports the
     * oldest vote being sent for it as failed.
     *
     * @param errorJson the server's "error" object (error_code, title, description), or null
     */
    public void notifyVoteFail(String participantKey, JSONObject errorJson) {
        PendingVote failed = null;
        synchronized (pendingVotes) {
            for (PendingVote vote : pendingVotes) {
                if (vote.sending && CTextUtils.isSame(vote.participantKey, participantKey)) {
                    failed = vote;
                    break;
                }
            }
        }
        int code = errorJson != null ? errorJson.optInt(BelsatroValues.ErrorJson.ERROR_CODE, 0) : 0;
        QLog.w(TAG, "Vote failed p[%s] code[%d]", participantKey, code);
        if (failed != null) {
            fail(failed, code, errorJson);
        } else {
            showError(code, errorJson);
        }
    }

    // ------------------------------------------ Checks -------------------------------------------

    /**
     * Whether the user can give a free vote now, read from the contest and participant stored in
     * the realm when they are there (the given objects otherwise). Needs the contest running and
     * free votes left. A positive contest limit (getMaxFreeVotesInContest) counts the user's free
     * votes in the whole contest; otherwise the per-participant limit counts the votes for the
     * participant (down votes included); -1 means no limit, 0 no free votes. Without a participant
     * only the contest limit is checked. When the contest renews free votes, only the votes of the
     * current renewal period count.
     */
    public static boolean canGiveFreeVote(BelsatroContestData contest, BelsatroParticipantData participant, Realm realm) {
        if (contest == null) return false;
        if (realm != null) {
            BelsatroContestData stored = findContest(realm, contest.getKey());
            if (stored != null) contest = stored;
            if (participant != null) {
                BelsatroParticipantData storedParticipant = BelsatroParticipantData.getContestParticipant(realm, participant.getKey());
                if (storedParticipant != null) participant = storedParticipant;
            }
        }
        if (!contest.isRunning()) return false;

        final boolean renew = contest.isRenewEnabled();
        final int maxContest = contest.getMaxFreeVotesInContest();
        if (maxContest > 0) {
            int used = renew
                    ? countInPeriod(realm, contest, null)
                    : contest.getVoteCountData().getMyVotes().getFreeCount();
            return used < maxContest;
        }
        final int maxParticipant = contest.getMaxFreeVotesPerParticipant();
        if (maxParticipant < 0) return true;
        if (maxParticipant == 0) return false;
        if (participant == null) return true;

        BelsatroMyVotes myVotes = participant.getVoteCountData().getMyVotes();
        int used = renew
                ? countInPeriod(realm, contest, participant.getKey())
                : myVotes.getFreeCount() + myVotes.getDownVoteCount();
        return used < maxParticipant;
    }

    /**
     * {@link #canGiveFreeVote(BelsatroContestData, BelsatroParticipantData, Realm)} with the given
     * objects; for a contest that renews free votes the realm is read and waited for, so this must
     * not run inside realm work.
     */
    public static boolean canGiveFreeVote(BelsatroContestData contest, BelsatroParticipantData participant) {
        if (contest == null) return false;
        if (!contest.isRenewEnabled()) return canGiveFreeVote(contest, participant, null);
        Boolean result = BelsatroRealmHelper.read(realm -> canGiveFreeVote(contest, participant, realm)).runTransactionSync();
        return Boolean.TRUE.equals(result);
    }

    /**
     * Whether the user can give a star (paid) vote: the contest runs, sells paid votes and has a
     * shop, and the paid limit is not reached. A positive contest limit (getMaxPaidVotesInContest)
     * counts the user's paid votes in the contest; otherwise the per-participant limit counts the
     * paid votes for the participant; -1 means no limit, 0 no paid votes.
     */
    public static boolean canGiveStarVote(BelsatroContestData contest, BelsatroParticipantData participant) {
        if (contest == null || !contest.isRunning() || !contest.isPaidVoteAllowed()) return false;
        if (CTextUtils.isEmpty(contest.getShopKey())) return false;

        final int maxContest = contest.getMaxPaidVotesInContest();
        if (maxContest > 0) {
            return contest.getVoteCountData().getMyVotes().getPaidCount() < maxContest;
        }
        final int maxParticipant = contest.getMaxPaidVotesPerParticipant();
        if (maxParticipant < 0) return true;
        if (maxParticipant == 0) return false;
        if (participant == null) return true;
        return participant.getVoteCountData().getMyVotes().getPaidCount() < maxParticipant;
    }

    /**
     * Tells the listener (on the UI thread) whether a free or a star vote can be given.
     */
    public static void canGiveAnyVote(BelsatroContestData contest, BelsatroParticipantData participant, BelsatroResultListener<Boolean> listener) {
        BelsatroRealmHelper.read(realm -> canGiveFreeVote(contest, participant, realm) || canGiveStarVote(contest, participant))
                .onResult(result -> {
                    if (listener != null) listener.onResult(result);
                })
                .runTransactionAsync();
    }

    /**
     * When the user's free votes come back, in milliseconds since the epoch: the last free vote
     * of the period plus the cooldown, or (without a cooldown) the next renewal time of day
     * daysBetween days on. The contest's period is read under a contest limit or without a
     * participant key, the participant's otherwise. -1 when the contest does not renew free votes
     * or the user gave no free vote in that period. The time may lie in the past.
     */
    public static long getCooldownEndTime(Realm realm, String contestKey, String participantKey) {
        BelsatroContestData contest = findContest(realm, contestKey);
        if (contest == null || !contest.isRenewEnabled()) return -1;
        // The period that limits the votes: the contest's under a contest limit.
        String key = contest.getMaxFreeVotesInContest() > 0 ? null : participantKey;
        FreeVotePeriodData period = findPeriod(realm, contestKey, key);
        if (period == null || period.getLastFreeVoteTime() == null) return -1;
        return renewalTime(contest.getContestConfig().getRenewFreeVote(), period.getLastFreeVoteTime().getTime());
    }

    /**
     * Sorts the participants in place for the view mode: by total votes, most first, in results
     * mode (1) or when the contest orders participants by most votes; otherwise the list keeps its
     * order. Hidden votes never sort. Equal counts keep their order.
     */
    public static void checkParticipantOrder(BelsatroContestData contest, List<BelsatroParticipantData> participants, int mode) {
        if (contest == null || participants == null || contest.isVotesHidden()) return;
        boolean mostVoted = FetchContestParticipants.ParticipantOrder.MOST_VOTED.apiString.equals(contest.getContestConfig().getParticipantOrder());
        if (mode != 1 && !mostVoted) return;
        Collections.sort(participants, Comparator.nullsLast(
                Comparator.comparingLong((BelsatroParticipantData p) -> p.getVoteCountData().getTotalVoteCount()).reversed()));
    }

    // ------------------------------------------ Views --------------------------------------------

    /**
     * Shows the contest's thank-you popup over the activity. Nothing is shown without an activity
     * or without a popup in the contest config.
     *
     * @param listener told when the popup's close button is pressed (may be null)
     */
    public static void showThanksPopup(BelsatroContestData contest, BelsatroParticipantData participant,
                                       BelsatroScreenActivity activity, BelsatroResultListener<Boolean> listener) {
        if (contest == null || activity == null) return;
        BelsatroPopUpVotingThanksData thanksData = contest.getContestConfig().getVotingThanksPopupData();
        if (thanksData == null) return;

        BelsatroContestThanksPopupFragment popup = new BelsatroContestThanksPopupFragment();
        popup.setThankYouPopUpData(thanksData);
        popup.setParticipant(participant);
        popup.onPositiveButtonClickListener(listener);
        popup.showPopup(activity);
    }

    /**
     * Pops a vote counter (scales it up and back) when its count changed.
     *
     * @param unchanged true when the counter already shows the new count: no animation
     */
    public static void animateVotes(TextView counter, boolean unchanged) {
        if (counter == null) return;
        counter.animate().cancel();
        counter.setScaleX(1f);
        counter.setScaleY(1f);
        if (unchanged) return;
        final long half = BelsatroValues.ANIMATION_DURATION_FAST / 2;
        counter.animate().scaleX(1.3f).scaleY(1.3f).setDuration(half)
                .withEndAction(() -> counter.animate().scaleX(1f).scaleY(1f).setDuration(half).start())
                .start();
    }

    /**
     * Tints a vote icon: gold when the user gave the participant paid votes, the primary colour
     * otherwise.
     */
    public static void setupVoteIcon(ImageView icon, BelsatroParticipantData participant) {
        if (icon == null) return;
        boolean paid = participant != null && participant.getVoteCountData().getMyVotes().getPaidCount() > 0;
        icon.setColorFilter(ContextCompat.getColor(icon.getContext(), paid ? R.color.belsatro_gold : R.color.belsatro_primary_dark));
    }

    // ------------------------------------------ Sending ------------------------------------------

    /**
     * Checks the vote on the realm thread, then sends it, keeps it pending, or fails it.
     *
     * @param sendNow null decides from the contest's rating config (ratings only)
     */
    private void prepare(PendingVote vote, Boolean sendNow) {
        BelsatroRealmHelper.read(realm -> check(realm, vote))
                .onAfterTransaction(success -> {
                    if (!success) fail(vote, CHECK_NOT_ALLOWED, null);
                })
                .onResult(checked -> {
                    if (checked == null) return;
                    switch (checked.code) {
                        case CHECK_OK:
                            boolean now = sendNow != null ? sendNow : !checked.ratingsHeld;
                            if (now) {
                                send(vote);
                            } else {
                                keep(vote);
                                if (vote.listener != null) vote.listener.onVote(checked.contest, checked.participant, vote.votes());
                            }
                            break;
                        case CHECK_NOTHING_TO_DO:
                            break;
                        case CHECK_UNAUTHORIZED:
                            unauthorized(vote);
                            break;
                        default:
                            fail(vote, checked.code, null);
                    }
                })
                .runTransactionAsync();
    }

    /**
     * The device-side check; runs on the realm thread. Also works out the change of votes that
     * setUnVote sends.
     */
    private static Checked check(Realm realm, PendingVote vote) {
        Checked checked = new Checked();
        BelsatroContestData contest = findContest(realm, vote.contestKey);
        BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, vote.participantKey);

        if (!isAuthorized(contest)) {
            checked.code = CHECK_UNAUTHORIZED;
            return checked;
        }
        if (contest != null && !contest.isRunning()) {
            checked.code = BelsatroValues.ErrorJson.CODE_CONTEST_ENDED;
            return checked;
        }

        int freeCount = participant != null ? participant.getVoteCountData().getMyVotes().getFreeCount() : 0;
        if (TYPE_RATING.equals(vote.type)) {
            BelsatroRatingConfig rating = contest != null ? contest.getContestConfig().getRating() : null;
            checked.ratingsHeld = rating != null && rating.isAllRatingsRequired();
        } else if (vote.removeAll) {
            if (contest != null && !contest.isRemoveVoteAllowed()) {
                checked.code = CHECK_NOT_ALLOWED;
                return checked;
            }
            vote.change = -freeCount;
        } else if (vote.target == null && contest != null && !canGiveFreeVote(contest, participant, realm)) {
            checked.code = BelsatroValues.ErrorJson.CODE_NOT_ENOUGH_FREE_VOTES;
            return checked;
        }
        if (!TYPE_RATING.equals(vote.type) && vote.change == 0) {
            checked.code = CHECK_NOTHING_TO_DO;
            return checked;
        }

        checked.code = CHECK_OK;
        checked.contest = contest != null ? realm.copyFromRealm(contest) : null;
        checked.participant = participant != null ? realm.copyFromRealm(participant) : null;
        return checked;
    }

    /**
     * Nobody logged in, or an anonymous user in a contest that does not allow anonymous voting. An
     * unknown contest leaves the decision to the server.
     */
    private static boolean isAuthorized(BelsatroContestData contest) {
        if (!BelsatroSettings.user().isLoggedIn()) return false;
        return !BelsatroSettings.user().isAnonymous() || contest == null || contest.getContestConfig().isAnonymousVoting();
    }

    /**
     * Holds the vote until submitPendingVotes; an unsent vote for the same participant and type is
     * merged into it (a rating or a number of votes replaced, a single vote added).
     */
    private void keep(PendingVote vote) {
        synchronized (pendingVotes) {
            for (PendingVote held : pendingVotes) {
                if (!held.sending && held.type.equals(vote.type) && CTextUtils.isSame(held.participantKey, vote.participantKey)) {
                    if (TYPE_RATING.equals(vote.type)) {
                        held.rating = vote.rating;
                        held.subRatings.clear();
                        held.subRatings.putAll(vote.subRatings);
                    } else if (vote.target != null) {
                        // Both changes were worked out from the same stored count.
                        held.change = vote.change;
                        held.target = vote.target;
                    } else {
                        held.change += vote.change;
                        if (held.target != null) held.target += vote.change;
                    }
                    held.position = vote.position;
                    return;
                }
            }
            pendingVotes.add(vote);
        }
    }

    private void send(PendingVote vote) {
        synchronized (pendingVotes) {
            vote.sending = true;
            if (!pendingVotes.contains(vote)) pendingVotes.add(vote);
        }
        // A one-time token per vote, so the server can drop a vote that arrives twice.
        String veri = UUID.randomUUID().toString();
        if (TYPE_RATING.equals(vote.type)) {
            PerformBackendRating request = new PerformBackendRating(vote.contestKey, vote.participantKey, vote.rating, vote.subRatings, veri);
            request.setOnSuccessListener(() -> onSent(vote, null));
            request.runRequest();
        } else {
            PerformBackendVote request = new PerformBackendVote(vote.contestKey, vote.participantKey, vote.change, veri);
            request.setOnSuccessListener(() -> onSent(vote, request.getVoteCount()));
            request.runRequest();
        }
    }

    /**
     * The server accepted the vote: the counts are stored, then the listeners told.
     *
     * @param answered the participant's counts the server answered with, or null
     */
    private void onSent(PendingVote vote, VoteCountData answered) {
        synchronized (pendingVotes) {
            pendingVotes.remove(vote);
        }
        final long now = System.currentTimeMillis();
        BelsatroRealmHelper.transaction(realm -> {
            storeVote(realm, vote, now, answered);
            Checked stored = new Checked();
            BelsatroContestData contest = findContest(realm, vote.contestKey);
            BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, vote.participantKey);
            stored.contest = contest != null ? realm.copyFromRealm(contest) : null;
            stored.participant = participant != null ? realm.copyFromRealm(participant) : null;
            return stored;
        }).onAfterTransaction(success -> {
            if (vote.batch != null) vote.batch.done(true);
        }).onResult(stored -> {
            if (stored == null) return;
            final int votes = vote.votes();
            if (vote.listener != null) vote.listener.onVote(stored.contest, stored.participant, votes);
            List<VoteListener> matching = new ArrayList<>();
            synchronized (listeners) {
                for (ListenerEntry entry : listeners) {
                    if (entry.matches(vote.contestKey, vote.participantKey)) matching.add(entry.listener);
                }
            }
            for (VoteListener listener : matching) listener.onVote(stored.contest, stored.participant, votes);
        }).runTransactionAsync();
    }

    /**
     * Writes an accepted vote into the user's counts of the participant and of the contest, and
     * into the free-vote renewal period; everyone's votes for the participant (and so for the
     * contest) as the server answered them.
     */
    private static void storeVote(Realm realm, PendingVote vote, long now, VoteCountData answered) {
        BelsatroContestData contest = findContest(realm, vote.contestKey);
        BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, vote.participantKey);

        int contestChange;
        long totalChange = 0;
        if (TYPE_RATING.equals(vote.type)) {
            int value = vote.votes();
            int oldFree = 0;
            if (participant != null) {
                VoteCountData counts = managedCounts(realm, participant);
                BelsatroMyVotes old = counts.getMyVotes();
                oldFree = old.getFreeCount();
                counts.setMyVotes(realm.copyToRealm(ratedVotes(old, value, vote.subRatings)));
            }
            contestChange = value - oldFree;
        } else {
            if (participant != null) {
                VoteCountData counts = managedCounts(realm, participant);
                BelsatroMyVotes myVotes = counts.getMyVotes();
                int newFree = Math.max(0, vote.target != null ? vote.target : myVotes.getFreeCount() + vote.change);
                addVotes(realm, counts, newFree - myVotes.getFreeCount());
                if (vote.position >= 0) counts.setPosition(vote.position);
                if (answered != null) {
                    totalChange = answered.getTotalVoteCount() - counts.getTotalVoteCount();
                    counts.setTotalVoteCount(answered.getTotalVoteCount());
                }
            }
            contestChange = vote.change;
            if (contest != null && contest.isRenewEnabled()) {
                BelsatroRenewFreeVote renew = contest.getContestConfig().getRenewFreeVote();
                countFreeVotes(realm, renew, periodKey(vote.contestKey, null), vote.change, now);
                countFreeVotes(realm, renew, periodKey(vote.contestKey, vote.participantKey), vote.change, now);
            }
        }
        // The contest's own counts are updated only when the server sent them.
        if (contest != null && contest.getVoteCountData().isManaged()) {
            addVotes(realm, contest.getVoteCountData(), contestChange);
            contest.getVoteCountData().setTotalVoteCount(contest.getVoteCountData().getTotalVoteCount() + totalChange);
        }
    }

    /** The participant's counts as stored, stored first when it had none. */
    private static VoteCountData managedCounts(Realm realm, BelsatroParticipantData participant) {
        VoteCountData counts = participant.getVoteCountData();
        if (!counts.isManaged()) {
            counts = realm.copyToRealmOrUpdate(counts);
            participant.setVoteCountData(counts);
        }
        return counts;
    }

    /** Adds to the user's free and total counts, never below 0. */
    private static void addVotes(Realm realm, VoteCountData counts, int change) {
        BelsatroMyVotes myVotes = counts.getMyVotes();
        myVotes.setFreeCount(Math.max(0, myVotes.getFreeCount() + change));
        myVotes.setTotalCount(Math.max(0, myVotes.getTotalCount() + change));
        if (!myVotes.isManaged()) counts.setMyVotes(realm.copyToRealm(myVotes));
    }

    /**
     * The user's votes after a rating: free votes = the rating's votes, total = those plus the
     * paid votes, and the sub-ratings given (kept when none were given). Built through the model's
     * JSON form, as the server would send it.
     */
    private static BelsatroMyVotes ratedVotes(BelsatroMyVotes old, int value, Map<String, Integer> subRatings) {
        JsonObject json = new JsonObject();
        json.addProperty("free_count", value);
        json.addProperty("paid_count", old.getPaidCount());
        json.addProperty("total_count", value + old.getPaidCount());
        json.addProperty("down_vote_count", old.getDownVoteCount());
        JsonArray subs = new JsonArray();
        if (!subRatings.isEmpty()) {
            for (Map.Entry<String, Integer> entry : subRatings.entrySet()) {
                if (entry.getValue() == null) continue;
                JsonObject sub = new JsonObject();
                sub.addProperty("subrating_id", entry.getKey());
                sub.addProperty("value", entry.getValue());
                subs.add(sub);
            }
            json.add("sub_ratings", subs);
        } else if (old.getSubRatings() != null) {
            json.add("sub_ratings", BelsatroRealm.getGsonParser().toJsonTree(old.getSubRatings()));
        }
        return BelsatroRealm.getGsonParser().fromJson(json, BelsatroMyVotes.class);
    }

    private void unauthorized(PendingVote vote) {
        remove(vote);
        UnAuthorizedVoteListener listener = unAuthorizedVoteListener;
        if (listener != null) {
            listener.onUnAuthorizedVote(vote.contestKey);
        } else {
            QLog.w(TAG, "Vote needs a login, no UnAuthorizedVoteListener set");
        }
        if (vote.onFail != null) BelsatroWorkService.runOnUiThread(vote.onFail);
        if (vote.batch != null) vote.batch.done(false);
    }

    private void fail(PendingVote vote, int code, JSONObject errorJson) {
        remove(vote);
        showError(code, errorJson);
        if (vote.onFail != null) BelsatroWorkService.runOnUiThread(vote.onFail);
        if (vote.batch != null) vote.batch.done(false);
    }

    private void remove(PendingVote vote) {
        synchronized (pendingVotes) {
            pendingVotes.remove(vote);
        }
    }

    /**
     * A toast with the server's description (or title); without them the text for the error
     * code.
     */
    private static void showError(int code, JSONObject errorJson) {
        String text = errorJson != null ? errorJson.optString(BelsatroValues.ErrorJson.DESCRIPTION, "") : "";
        if (CTextUtils.isEmpty(text) && errorJson != null) text = errorJson.optString(BelsatroValues.ErrorJson.TITLE, "");
        if (CTextUtils.isEmpty(text)) text = BelsatroSettings.getString(errorText(code));
        final String message = text;
        BelsatroWorkService.runOnUiThread(() -> Toast.makeText(BelsatroSettings.getContext(), message, Toast.LENGTH_LONG).show());
    }

    private static int errorText(int code) {
        switch (code) {
            case BelsatroValues.ErrorJson.CODE_NOT_ENOUGH_STARS:
                return R.string.belsatro_vote_error_not_enough_stars;
            case BelsatroValues.ErrorJson.CODE_NOT_ENOUGH_FREE_VOTES:
                return R.string.belsatro_vote_error_no_free_votes;
            case BelsatroValues.ErrorJson.CODE_CONTEST_ENDED:
                return R.string.belsatro_vote_error_contest_ended;
            case BelsatroValues.ErrorJson.CODE_CONTEST_NOT_CONFIRMED:
                return R.string.belsatro_vote_error_not_confirmed;
            default:
                return R.string.belsatro_vote_error;
        }
    }

    private static void postResult(BelsatroResultListener<Boolean> listener, boolean result) {
        if (listener != null) BelsatroWorkService.runOnUiThread(() -> listener.onResult(result));
    }

    /**
     * Every stored participant of the contest has a rating: sent before (the user has voted) or
     * waiting to be sent.
     */
    private boolean isEveryParticipantRated(Realm realm, String contestKey) {
        Set<String> pending = getPendingVoteParticipantKeys();
        for (BelsatroParticipantData participant : BelsatroParticipantData.getContestParticipants(realm, contestKey, null)) {
            if (!pending.contains(participant.getKey()) && !participant.getVoteCountData().hasVoted()) return false;
        }
        return true;
    }

    // ------------------------------------------ Renewal ------------------------------------------

    private static BelsatroContestData findContest(Realm realm, String contestKey) {
        if (realm == null || contestKey == null) return null;
        return realm.where(BelsatroContestData.class).equalTo("key", contestKey).findFirst();
    }

    private static String periodKey(String contestKey, String participantKey) {
        return contestKey + "/" + (participantKey != null ? participantKey : "");
    }

    private static FreeVotePeriodData findPeriod(Realm realm, String contestKey, String participantKey) {
        if (realm == null || contestKey == null) return null;
        return realm.where(FreeVotePeriodData.class).equalTo("key", periodKey(contestKey, participantKey)).findFirst();
    }

    /**
     * Free votes given in the current renewal period (0 once the period has ended).
     */
    private static int countInPeriod(Realm realm, BelsatroContestData contest, String participantKey) {
        FreeVotePeriodData period = findPeriod(realm, contest.getKey(), participantKey);
        if (period == null || period.getLastFreeVoteTime() == null) return 0;
        long end = renewalTime(contest.getContestConfig().getRenewFreeVote(), period.getLastFreeVoteTime().getTime());
        return System.currentTimeMillis() >= end ? 0 : period.getFreeCount();
    }

    /**
     * Adds an accepted change of free votes to a renewal period: a new period starts when the last
     * one has ended; a vote moves the period's last vote time to now; removed votes are given back
     * to the period.
     */
    private static void countFreeVotes(Realm realm, BelsatroRenewFreeVote renew, String key, int change, long now) {
        FreeVotePeriodData period = realm.where(FreeVotePeriodData.class).equalTo("key", key).findFirst();
        if (period == null) {
            if (change <= 0) return;
            period = realm.copyToRealm(new FreeVotePeriodData(key));
        }
        Date last = period.getLastFreeVoteTime();
        boolean ended = last == null || now >= renewalTime(renew, last.getTime());
        int count = ended ? 0 : period.getFreeCount();
        if (change > 0) period.setLastFreeVoteTime(new Date(now));
        period.setFreeCount(Math.max(0, count + change));
    }

    /**
     * When free votes given at lastVote come back: lastVote + cooldown when the cooldown is
     * positive; otherwise the first time after lastVote at the renewal time of day (local time;
     * midnight without a time), plus daysBetween - 1 days. -1 when neither is set.
     */
    private static long renewalTime(BelsatroRenewFreeVote renew, long lastVote) {
        if (renew == null) return -1;
        if (renew.getCooldown() > 0) return lastVote + renew.getCooldown();
        if (renew.getDaysBetween() <= 0) return -1;

        Calendar renewal = Calendar.getInstance();
        renewal.setTimeInMillis(lastVote);
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (renew.getTime() != null) {
            Calendar clock = Calendar.getInstance();
            clock.setTime(renew.getTime());
            hour = clock.get(Calendar.HOUR_OF_DAY);
            minute = clock.get(Calendar.MINUTE);
            second = clock.get(Calendar.SECOND);
        }
        renewal.set(Calendar.HOUR_OF_DAY, hour);
        renewal.set(Calendar.MINUTE, minute);
        renewal.set(Calendar.SECOND, second);
        renewal.set(Calendar.MILLISECOND, 0);
        if (renewal.getTimeInMillis() <= lastVote) renewal.add(Calendar.DAY_OF_YEAR, 1);
        renewal.add(Calendar.DAY_OF_YEAR, renew.getDaysBetween() - 1);
        return renewal.getTimeInMillis();
    }

    // ------------------------------------------ Types --------------------------------------------

    /** One vote on its way: checked, held, or being sent. */
    private static final class PendingVote {
        final String type;
        final String contestKey;
        final String participantKey;
        final VoteListener listener;
        final Runnable onFail;
        /** Free votes: the change sent (negative removes votes). */
        int change;
        /** "voteonly": the free votes the participant gets. */
        Integer target;
        /** setUnVote: the change is minus the user's free votes. */
        boolean removeAll;
        /** Rating: the single rating's votes (null with sub-ratings). */
        Integer rating;
        final Map<String, Integer> subRatings = new HashMap<>();
        int position = -1;
        boolean sending;
        Batch batch;

        PendingVote(String type, String contestKey, String participantKey, VoteListener listener, Runnable onFail) {
            this.type = type;
            this.contestKey = contestKey;
            this.participantKey = participantKey;
            this.listener = listener;
            this.onFail = onFail;
        }

        /**
         * The votes reported to listeners: the change of free votes, or the rating's votes (the
         * sum of the sub-ratings given, else the single rating, else 0) as PerformBackendRating
         * sends them.
         */
        int votes() {
            if (!TYPE_RATING.equals(type)) return change;
            if (!subRatings.isEmpty()) {
                int sum = 0;
                for (Integer value : subRatings.values()) {
                    if (value != null) sum += value;
                }
                return sum;
            }
            return rating != null ? rating : 0;
        }
    }

    /** Outcome of the device-side check, with detached copies of what was read. */
    private static final class Checked {
        int code;
        boolean ratingsHeld;
        BelsatroContestData contest;
        BelsatroParticipantData participant;
    }

    /** The votes of one submitPendingVotes call; reports once all are done. */
    private static final class Batch {
        private final BelsatroResultListener<Boolean> listener;
        private int remaining;
        private boolean allSent = true;

        Batch(int count, BelsatroResultListener<Boolean> listener) {
            this.remaining = count;
            this.listener = listener;
        }

        synchronized void done(boolean sent) {
            if (remaining <= 0) return;
            allSent &= sent;
            remaining--;
            if (remaining == 0) postResult(listener, allSent);
        }
    }

    private static final class ListenerEntry {
        final String contestKey;
        final String participantKey;
        final VoteListener listener;

        ListenerEntry(String contestKey, String participantKey, VoteListener listener) {
            this.contestKey = contestKey;
            this.participantKey = participantKey;
            this.listener = listener;
        }

        boolean is(String contestKey, String participantKey, VoteListener listener) {
            return this.listener == listener && CTextUtils.isSame(this.contestKey, contestKey)
                    && CTextUtils.isSame(this.participantKey, participantKey);
        }

        /** A listener without a participant key hears every vote of its contest. */
        boolean matches(String contestKey, String participantKey) {
            return CTextUtils.isSame(this.contestKey, contestKey)
                    && (this.participantKey == null || this.participantKey.equals(participantKey));
        }
    }
}
