package com.belsatro.sdk.service.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoteCooldownTest {

    @Test
    public void aFreeVoteIsCountedAndTheNextOneWaitsForTheCooldown() throws Exception {
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
        List<Object> loaded = new ArrayList<>();
        com.belsatro.sdk.BelsatroSDK.getContest("contest-battle").setUpdateInterval(0).onData(loaded::add).load();
        RealmTestSupport.idleUntil(() -> !loaded.isEmpty());
        assertTrue(BackendTestSupport.run(new FetchContestParticipants("contest-battle", null, null)));

        List<Integer> votes = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        long before = System.currentTimeMillis();
        BelsatroVoteService.getInstance().setVote("contest-battle", "p-battle-1",
                (contest, participant, count) -> votes.add(count), () -> failures.add("refused"), true);
        RealmTestSupport.idleUntil(() -> !votes.isEmpty() || !failures.isEmpty());
        assertEquals(List.of(1), votes);

        boolean canVoteAgain = BelsatroRealmHelper.read(realm -> BelsatroVoteService.canGiveFreeVote(
                realm.where(BelsatroContestData.class).equalTo("key", "contest-battle").findFirst(),
                BelsatroParticipantData.getContestParticipant(realm, "p-battle-1"), realm)).runTransactionSync();
        assertFalse(canVoteAgain);
        long cooldownEnd = BelsatroRealmHelper.read(realm -> BelsatroVoteService.getCooldownEndTime(realm, "contest-battle", "p-battle-1"))
                .runTransactionSync();
        assertTrue(cooldownEnd >= before + 600_000L && cooldownEnd <= System.currentTimeMillis() + 600_000L);

        BelsatroVoteService.getInstance().setVote("contest-battle", "p-battle-1",
                (contest, participant, count) -> votes.add(count), () -> failures.add("refused"), true);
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

        int previous = 0;
        for (int round = 1; round <= 10; round++) {
            final int target = 1 + round % 2;
            List<Integer> votes = new ArrayList<>();
            boolean[] stored = {false};
            BelsatroVoteService.getInstance().setMultiVote("voteonly", "contest-ordering", "p-order-1", target, null,
                    (contest, participant, count) -> votes.add(count), null, true, 0);
            // As the ordering screen does, the new count is stored right after, on the database thread.
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroParticipantData.getContestParticipant(realm, "p-order-1").getVoteCountData().getMyVotes().setFreeCount(target);
            }).onAfterTransaction(done -> stored[0] = true).runTransactionAsync();
            RealmTestSupport.idleUntil(() -> stored[0] && !votes.isEmpty());
            assertEquals("round " + round, List.of(target - previous), votes);
            previous = target;
        }
    }
}
