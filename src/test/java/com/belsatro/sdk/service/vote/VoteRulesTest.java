/*
 * Checks the free-vote and star-vote rules of BelsatroVoteService directly on unmanaged contest
 * and participant objects built from JSON, with no backend. Each assertion changes one thing, such
 * as a limit, the end time, the shop key or a stored count, and shows whether a vote is allowed.
 * The local database is started before each test. The two builders put counts at the contest level
 * and at the participant level so that both kinds of limit can be exercised.
 */
package com.belsatro.sdk.service.vote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class VoteRulesTest {

    @Before
    public void setUp() {
        // Only the local database is started; these rules need no server.
        RealmTestSupport.start();
    }

    /**
     * The contest started one hour ago and ends endOffsetMs from now, so a negative offset gives a
     * contest that has already ended. limits goes into the config, extra goes after the key (for
     * example a shop_key), and the contest-wide free and paid counts go into my_votes.
     */
    private static BelsatroContestData contest(String limits, long endOffsetMs, String extra, int contestFreeVotes, int paidVotes) {
        return BelsatroRealm.getGsonParser().fromJson("{\"key\":\"vote-rules\"" + extra + ",\"config\":{\"start\":" + RealmTestSupport.at(-3_600_000L)
                + ",\"end\":" + RealmTestSupport.at(endOffsetMs) + "," + limits + "},\"vote_count\":{\"key\":\"vote-rules\",\"my_votes\":{\"free_count\":"
                + contestFreeVotes + ",\"paid_count\":" + paidVotes + "}}}", BelsatroContestData.class);
    }

    /**
     * Builds the participant's own vote counts: free votes, down votes and paid votes, all in the
     * participant's my_votes.
     */
    private static BelsatroParticipantData participant(int free, int down, int paid) {
        return BelsatroRealm.getGsonParser().fromJson("{\"key\":\"vote-rules-p\",\"contest_key\":\"vote-rules\",\"vote_count\":{\"key\":\"vote-rules-p\","
                + "\"my_votes\":{\"free_count\":" + free + ",\"down_vote_count\":" + down + ",\"paid_count\":" + paid + "}}}", BelsatroParticipantData.class);
    }

    @Test
    public void freeVotesFollowTheContestThenTheParticipantLimit() {
        String perParticipant = "\"free\":{\"max_contest\":0,\"max_participant\":2}";
        assertTrue(BelsatroVoteService.canGiveFreeVote(contest(perParticipant, 3_600_000L, "", 5, 0), participant(1, 0, 0)));
        // One free vote plus one down vote reaches max_participant 2, so down votes count toward
        // the participant's free limit.
        assertFalse(BelsatroVoteService.canGiveFreeVote(contest(perParticipant, 3_600_000L, "", 5, 0), participant(1, 1, 0)));
        // An end time 60,000 ms in the past refuses the vote even though no vote has been cast.
        assertFalse(BelsatroVoteService.canGiveFreeVote(contest(perParticipant, -60_000L, "", 0, 0), participant(0, 0, 0)));
        // A max_participant of -1 means no participant limit, so 9 votes stored at both levels
        // still allow another.
        assertTrue(BelsatroVoteService.canGiveFreeVote(contest("\"free\":{\"max_contest\":0,\"max_participant\":-1}", 3_600_000L, "", 9, 0), participant(9, 0, 0)));
        // Unlike max_contest 0, a max_participant of 0 allows no free vote at all.
        assertFalse(BelsatroVoteService.canGiveFreeVote(contest("\"free\":{\"max_contest\":0,\"max_participant\":0}", 3_600_000L, "", 0, 0), participant(0, 0, 0)));

        String perContest = "\"free\":{\"max_contest\":3,\"max_participant\":-1}";
        // A contest count of 2 is under max_contest 3, so the vote is allowed; the participant's 2
        // votes do not matter with max_participant -1.
        assertTrue(BelsatroVoteService.canGiveFreeVote(contest(perContest, 3_600_000L, "", 2, 0), participant(2, 0, 0)));
        // A contest count of 3 reaches max_contest 3, so the vote is refused even for a
        // participant with no votes.
        assertFalse(BelsatroVoteService.canGiveFreeVote(contest(perContest, 3_600_000L, "", 3, 0), participant(0, 0, 0)));
    }

    @Test
    public void starVotesNeedAShopAndFollowThePaidLimit() {
        String paid = "\"free\":{\"max_contest\":0,\"max_participant\":1},\"paid\":{\"max_contest\":0,\"max_participant\":5}";
        // Star votes need both a shop_key and a paid limit; 4 paid votes are under max_participant
        // 5.
        assertTrue(BelsatroVoteService.canGiveStarVote(contest(paid, 3_600_000L, ",\"shop_key\":\"shop-votes\"", 0, 0), participant(0, 0, 4)));
        // 5 paid votes reach the paid limit.
        assertFalse(BelsatroVoteService.canGiveStarVote(contest(paid, 3_600_000L, ",\"shop_key\":\"shop-votes\"", 0, 0), participant(0, 0, 5)));
        // The same limits without a shop_key refuse star votes.
        assertFalse(BelsatroVoteService.canGiveStarVote(contest(paid, 3_600_000L, "", 0, 0), participant(0, 0, 0)));
        // With a shop_key but no paid block in the config, star votes are refused.
        assertFalse(BelsatroVoteService.canGiveStarVote(contest("\"free\":{\"max_contest\":0,\"max_participant\":1}", 3_600_000L,
                ",\"shop_key\":\"shop-votes\"", 0, 0), participant(0, 0, 0)));
    }
}
