/*
 * Runs the vote service against the test backend, which is started and logged into anonymously
 * before each test, with the contest loaded through the SDK and its participants fetched so that
 * local participant records exist. The first test casts a free vote and reads the cooldown from
 * the local database. It then shows that a second vote inside that cooldown reaches the failure
 * callback. The second test holds the database in a background transaction while a multi-vote is
 * asked for. Both tests observe results only through the callbacks, waiting with
 * RealmTestSupport.idleUntil.
 */
package com.belsatro.sdk.service.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroMyVotes;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class VoteCooldownTest {

    @Test
    public void aFreeVoteIsCountedAndTheNextOneWaitsForTheCooldown() throws Exception {
        // The contest must be loaded and its participants fetched before voting, because the vote
        // rules below are read from the stored contest and participant records.
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
        List<Object> loaded = new ArrayList<>();
        // An update interval of 0 together with waiting for the first onData call makes sure the
        // contest record is stored before the participant fetch runs.
        com.belsatro.sdk.BelsatroSDK.getContest("contest-battle").setUpdateInterval(0).onData(loaded::add).load();
        RealmTestSupport.idleUntil(() -> !loaded.isEmpty());
        assertTrue(BackendTestSupport.run(new FetchContestParticipants("contest-battle", null, null)));

        List<Integer> votes = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        // Taken before the vote so that the cooldown end can be bounded from below; the current
        // time read after the vote bounds it from above.
        long before = System.currentTimeMillis();
        // The success callback records the vote count it is given, and the failure callback
        // records a marker, so each outcome is visible in one of the two lists.
        BelsatroVoteService.getInstance().setVote("contest-battle", "p-battle-1",
                (contest, participant, count) -> votes.add(count), () -> failures.add("refused"), true);
        // Waiting for either list keeps the test from hanging if the vote is refused; the
        // assertion then shows which outcome happened.
        RealmTestSupport.idleUntil(() -> !votes.isEmpty() || !failures.isEmpty());
        assertEquals(List.of(1), votes);

        // Reads within a database read so that the managed contest and participant objects stay
        // valid while canGiveFreeVote inspects them.
        boolean canVoteAgain = BelsatroRealmHelper.read(realm -> BelsatroVoteService.canGiveFreeVote(
                realm.where(BelsatroContestData.class).equalTo("key", "contest-battle").findFirst(),
                BelsatroParticipantData.getContestParticipant(realm, "p-battle-1"), realm)).runTransactionSync();
        assertFalse(canVoteAgain);
        long cooldownEnd = BelsatroRealmHelper.read(realm -> BelsatroVoteService.getCooldownEndTime(realm, "contest-battle", "p-battle-1"))
                .runTransactionSync();
        // The cooldown lasts 600,000 ms from the moment the vote was counted, so its end must fall
        // between before + 600,000 and now + 600,000.
        assertTrue(cooldownEnd >= before + 600_000L && cooldownEnd <= System.currentTimeMillis() + 600_000L);

        BelsatroVoteService.getInstance().setVote("contest-battle", "p-battle-1",
                (contest, participant, count) -> votes.add(count), () -> failures.add("refused"), true);
        // Only a refusal is awaited here: the second free vote falls inside the cooldown, so the
        // failure callback must fire and no further count is added.
        RealmTestSupport.idleUntil(() -> !failures.isEmpty());
        assertEquals(List.of("refused"), failures);
    }

    @Test
    public void aNumberOfVotesIsSentAsTheChangeFromTheCountStoredWhenAskedFor() throws Exception {
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
        List<Object> loaded = new ArrayList<>();
        com.belsatro.sdk.BelsatroSDK.getContest("contest-ordering").setUpdateInterval(0).onData(loaded::add).load();
        RealmTestSupport.idleUntil(() -> !loaded.isEmpty());
        assertTrue(BackendTestSupport.run(new FetchContestParticipants("contest-ordering", null, null)));

        // busy tells the test thread that the background transaction holds the database, and asked
        // tells that transaction that setMultiVote has already been called.
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        // The database is busy while the votes are asked for; the ordering screen stores the new
        // count right after asking, as soon as the database lets it.
        BelsatroRealmHelper.transaction(realm -> {
            busy.countDown();
            // The write waits at most 500 ms for the signal; on a timeout or an interrupt it
            // stores nothing, and the later synchronous write still sets the count.
            if (awaited(asked)) storedVotes(realm).setFreeCount(2);
        }).runTransactionAsync();
        // Without this wait, setMultiVote could run before the background transaction starts, and
        // the database would not be busy when the votes are asked for.
        busy.await();
        List<Integer> votes = new ArrayList<>();
        // The expected reported count of 2 holds only if the change is measured against the count
        // stored when this call was made, not against the 2 written afterwards.
        BelsatroVoteService.getInstance().setMultiVote("voteonly", "contest-ordering", "p-order-1", 2, null,
                (contest, participant, count) -> votes.add(count), null, true, 0);
        asked.countDown();
        // A synchronous write of the same count runs after the background one, so the stored free
        // count ends at 2 even if the background write timed out and skipped its update.
        BelsatroRealmHelper.transaction(realm -> {
            storedVotes(realm).setFreeCount(2);
        }).runTransactionSync();
        RealmTestSupport.idleUntil(() -> !votes.isEmpty());
        assertEquals(List.of(2), votes);
    }

    /**
     * Follows participant, vote count data and my-votes in turn; it relies on p-order-1 having
     * been fetched, because a missing participant makes the chain throw.
     */
    private static BelsatroMyVotes storedVotes(Realm realm) {
        return BelsatroParticipantData.getContestParticipant(realm, "p-order-1").getVoteCountData().getMyVotes();
    }

    /**
     * Turns a timeout or an interrupt into false, so the caller skips its write instead of failing
     * the transaction.
     */
    private static boolean awaited(CountDownLatch latch) {
        try {
            return latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
