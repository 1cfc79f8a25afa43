/*
 * Pages through a contest's participants on the test backend and counts what is stored locally
 * after each page. The next-page token is kept in the config settings under the contest key, and a
 * null token ends the paging. Fetching with a null token again, here with an explicit order,
 * starts a first page that replaces the stored participants. Each test logs in anonymously first.
 */
package com.belsatro.sdk.service.web.request.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchContestParticipantsTest {

    private static final String CONTEST = "contest-photo";

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
    }

    /**
     * Counts the locally stored participants of the contest, not what the server holds.
     */
    private static long stored() {
        return BelsatroRealmHelper.read(realm -> realm.where(BelsatroParticipantData.class).equalTo("contestKey", CONTEST).count())
                .runTransactionSync();
    }

    @Test
    public void pagesOfParticipantsAreStoredAndTheNextTokenKept() throws Exception {
        // A first page without a token stores 2 participants and keeps "2" as the token for the
        // next page.
        assertTrue(BackendTestSupport.run(new FetchContestParticipants(CONTEST, null, null)));
        assertEquals(2, stored());
        String next = BelsatroSettings.config().getNextToken(CONTEST);
        assertEquals("2", next);

        // Passing the kept token fetches the next page, and its participants are added to the
        // stored ones rather than replacing them.
        assertTrue(BackendTestSupport.run(new FetchContestParticipants(CONTEST, next, null)));
        assertEquals(4, stored());
        // The last page (the seed's fifth participant and those other tests entered) ends the tokens.
        while ((next = BelsatroSettings.config().getNextToken(CONTEST)) != null) {
            long before = stored();
            // Each further page must add at least one participant; the loop ends when no next
            // token is kept.
            assertTrue(BackendTestSupport.run(new FetchContestParticipants(CONTEST, next, null)));
            assertTrue(stored() > before);
        }
        // At least 5 remain stored, because other tests may have entered more participants.
        assertTrue(stored() >= 5);

        // A first page again replaces what was stored.
        assertTrue(BackendTestSupport.run(new FetchContestParticipants(CONTEST, null, FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)));
        assertEquals(2, stored());
    }
}
