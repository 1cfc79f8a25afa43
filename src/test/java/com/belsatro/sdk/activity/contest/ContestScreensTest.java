/*
 * Robolectric tests that open contest, participant and article screens by internal URL on a
 * 411x800 dp screen, with the test backend started and a new anonymous user logged in before each
 * test. They vote, rank, rate and swipe through view clicks and touch events. Then they check the
 * shown texts, toasts and timers, and the participant vote data fetched from the backend. Tests
 * that vote wait for the backend to report the vote before they assert on counts.
 */
package com.belsatro.sdk.activity.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.contest.ordering.BelsatroContestOrderingFragment;
import com.belsatro.sdk.activity.contest.share.ContestMultiShareAdapter;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.web.request.user.ProviderCodeRegistrationRequest;
import com.belsatro.sdk.util.view.time.CircleTimer;
import com.belsatro.sdk.util.view.time.CountDownTimeView;
import com.belsatro.studio.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The contest screens as a user opens them from the start screen, with a new anonymous user each. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class ContestScreensTest {

    @Before
    public void startAsANewUser() throws Exception {
        // Starts the backend, starts the app, then logs in anonymously, so each test votes as a
        // user with no earlier votes.
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        BackendTestSupport.loginAnonymous();
    }


    @Test
    public void everySkinShowsEveryParticipant() throws Exception {
        AppStart.shows(AppStart.open("belsatro://contest/contest-poll"), "Market square");
        AppStart.shows(AppStart.open("belsatro://contest/contest-swipe"), "1 / 3");
        Activity ordering = AppStart.open("belsatro://contest/contest-ordering");
        AppStart.shows(ordering, "Harbour");
        // The ordering skin must show every participant, not only the first one found.
        assertTrue(AppStart.shownTexts(ordering.getWindow().getDecorView()).containsAll(List.of("Lake", "Forest path", "Dunes")));
    }

    @Test
    public void aVoteWithNoFreeVoteLeftShowsTheLimitMessage() throws Exception {
        Activity poll = AppStart.open("belsatro://contest/contest-poll");
        AppStart.shows(poll, "Market square");
        AppStart.shownViews(poll, R.id.participant_skin_text_button).get(0).performClick();
        // The first vote uses the free vote; the test waits until the backend reports p-poll-1 as
        // voted.
        AppStart.idleUntil(() -> BackendTestSupport.fetchedParticipant("contest-poll", "p-poll-1").getVoteCountData().hasVoted(), 5_000);

        // A second vote, for another participant, should be refused with the no-free-votes toast.
        AppStart.shownViews(poll, R.id.participant_skin_text_button).get(1).performClick();
        String limit = RuntimeEnvironment.getApplication().getString(R.string.belsatro_vote_error_no_free_votes);
        AppStart.idleUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()), 5_000);
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBattleCountIncludesTheVote() throws Exception {
        Activity battle = AppStart.open("belsatro://contest/contest-battle");
        AppStart.shows(battle, "Snow");
        View button = battle.findViewById(R.id.belsatro_battle_contest_vote_button_2);
        AppStart.idleUntil(button::isClickable, 5_000);
        // The count comes from the backend before the click, and the button should show it plus
        // one. For example, 41 before means "42" after.
        long before = BackendTestSupport.fetchedParticipant("contest-battle", "p-battle-2").getVoteCountData().getTotalVoteCount();

        button.performClick();
        String after = String.valueOf(before + 1);
        AppStart.idleUntil(() -> AppStart.shownTexts(button).contains(after), 5_000);
        // The button should show exactly "Voted" and the new count, in that order.
        assertEquals(List.of("Voted", after), AppStart.shownTexts(button));
    }

    @Test
    public void rankingSendsTheVotesOfEveryChangedRow() throws Exception {
        BelsatroScreenActivity screen = AppStart.open("belsatro://contest/contest-ordering");
        AppStart.shows(screen, "Harbour");
        // The ordering fragment is a child of a top-level fragment, so the lookup flattens each
        // fragment's child fragments.
        BelsatroContestOrderingFragment ordering = (BelsatroContestOrderingFragment) screen.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream())
                .filter(f -> f instanceof BelsatroContestOrderingFragment).findFirst().orElseThrow();
        RecyclerView list = ordering.recyclerView;
        // Drags the two rows under the line above it, one after the other: Dunes gets gold, Forest path silver.
        for (int row = 1; row <= 2; row++) {
            // Pass 1 moves row 1 to row 0, and pass 2 moves row 2 to row 1. So rows A, B, C become
            // B, A, C and then B, C, A.
            ordering.orderingAdapter.onItemMove(list.findViewHolderForAdapterPosition(row), list.findViewHolderForAdapterPosition(row - 1), row, row - 1);
        }
        ordering.submitText.performClick();
        AppStart.idleUntil(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()), 5_000);
        // Waits for the backend to report the vote on p-order-3 before reading the counts.
        AppStart.idleUntil(() -> BackendTestSupport.fetchedParticipant("contest-ordering", "p-order-3").getVoteCountData().hasVoted(), 5_000);

        // The assertions expect 3 for the participant placed first and 2 for the one placed
        // second.
        assertEquals(3, BackendTestSupport.fetchedParticipant("contest-ordering", "p-order-4").getVoteCountData().getMyVotes().getFreeCount());
        assertEquals(2, BackendTestSupport.fetchedParticipant("contest-ordering", "p-order-3").getVoteCountData().getMyVotes().getFreeCount());
    }

    @Test
    public void aParticipantLinkOpensTheParticipantAsNavigationAndAsDeepLink() throws Exception {
        String link = "belsatro://contest/contest-photo/participant/p-photo-3";
        // Collects the intents from launching the app with the link, plus the intent the link
        // gives as in-app navigation. Only those whose content type is contest are kept, one from
        // each route.
        List<Intent> opened = new ArrayList<>(AppStart.start(AppStart.launchIntent(link)));
        opened.add(OnBelsatroContentClick.internalUrl(link).makeBelsatroContentIntent(RuntimeEnvironment.getApplication()));
        opened.removeIf(intent -> !"contest".equals(intent.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE)));
        assertEquals(2, opened.size());
        Activity participant = null;
        for (Intent intent : opened) {
            // Each route starts a loader screen that should start the participant screen and then
            // finish.
            Activity loader = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
            List<Intent> started = new ArrayList<>();
            AppStart.idleUntil(() -> {
                // getNextStartedActivity hands back and removes one intent per call, so the loop
                // drains every intent started so far.
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(next);
                return loader.isFinishing();
            }, 15_000);
            // The first started intent with the participant type should carry the participant key
            // from the link.
            Intent last = started.stream().filter(i -> "participant".equals(i.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE)))
                    .findFirst().orElseThrow();
            assertEquals("p-photo-3", last.getStringExtra("intent_participant_key"));
            // Replaced on each pass, so the check below sees the screen from the second route.
            participant = Robolectric.buildActivity(BelsatroScreenActivity.class, last).setup().get();
        }
        AppStart.shows(participant, "Forest path");
    }

    /** A contest without ordering positions lists its share_top_x top participants on the share card. */
    @Test
    public void theShareCardListsTheTopParticipantsOfAContestWithoutOrdering() throws Exception {
        AtomicReference<BelsatroContestData> contest = new AtomicReference<>();
        AtomicReference<List<BelsatroParticipantData>> participants = new AtomicReference<>();
        // The callbacks store results in atomic references that the wait condition reads.
        BelsatroSDK.getContest("contest-photo").setUpdateInterval(0).onData(contest::set).load();
        BelsatroSDK.getContestParticipants("contest-photo", null).setUpdateInterval(0).onData(participants::set).load();
        AppStart.idleUntil(() -> contest.get() != null && participants.get() != null && !participants.get().isEmpty(), 15_000);

        ContestMultiShareAdapter adapter = new ContestMultiShareAdapter();
        // Lets queued main-looper tasks run before the count is read.
        adapter.updateParticipants(contest.get(), participants.get());
        shadowOf(Looper.getMainLooper()).idle();
        // The count is capped at 3: five participants give 3, two give 2.
        assertEquals(Math.min(3, participants.get().size()), adapter.getItemCount());
    }

    @Test
    public void anAnnouncedContestCountsDownToItsStart() throws Exception {
        Activity announced = AppStart.open("belsatro://contest/contest-announced");
        AppStart.shows(announced, "Summer photo 2030");
        CountDownTimeView countDown = AppStart.find(announced.getWindow().getDecorView(), CountDownTimeView.class);
        assertTrue(countDown.isShown());
        // More than 365 days means the start is over a year away.
        assertTrue(Integer.parseInt(((TextView) countDown.findViewById(R.id.belsatro_time_view_start_days)).getText().toString()) > 365);
    }

    @Test
    public void theRenewTimerShowsOnceTheContestsFreeVoteIsUsed() throws Exception {
        Activity daily = AppStart.open("belsatro://contest/contest-daily");
        AppStart.shows(daily, "Coffee");
        CircleTimer timer = AppStart.find(daily.getWindow().getDecorView(), CircleTimer.class);
        // The timer stays hidden until the free vote is used.
        assertFalse(timer.isShown());
        // Clicks the first vote button that has become clickable.
        AppStart.idleUntil(() -> AppStart.shownViews(daily, R.id.participant_skin_default_vote_button).stream().anyMatch(View::isClickable), 5_000);
        AppStart.shownViews(daily, R.id.participant_skin_default_vote_button).stream().filter(View::isClickable).findFirst().orElseThrow().performClick();
        AppStart.idleUntil(timer::isShown, 5_000);
        assertTrue(timer.isShown());
    }

    @Test
    public void aSwipedVoteIsCountedAndTheNextCardDealt() throws Exception {
        Activity swipe = AppStart.open("belsatro://contest/contest-swipe");
        AppStart.shows(swipe, "1 / 3");
        // Taps while the card still moves are ignored, as on the device.
        AppStart.idleUntil(() -> {
            if (AppStart.shownTexts(swipe.getWindow().getDecorView()).contains("2 / 3")) return true;
            swipe.findViewById(R.id.swipe_vote_view_vote_button).performClick();
            return false;
        }, 10_000);
        AppStart.shows(swipe, "2 / 3");
        List<Boolean> voted = new ArrayList<>();
        for (String key : List.of("p-swipe-1", "p-swipe-2", "p-swipe-3")) voted.add(BackendTestSupport.fetchedParticipant("contest-swipe", key).getVoteCountData().hasVoted());
        // Exactly one of the three swipe participants should have a recorded vote.
        assertEquals(1, voted.stream().filter(v -> v).count());
    }

    @Test
    public void anArticlesInlinePollTakesAVoteAndShowsTheShares() throws Exception {
        Activity article = AppStart.open("belsatro://article/article-welcome");
        AppStart.shows(article, "Market square");
        AppStart.shownViews(article, R.id.participant_skin_text_button).get(0).performClick();
        // Percent texts appear once the vote is counted; each of the three participants shows one.
        AppStart.idleUntil(() -> AppStart.shownTexts(article.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith("%")), 5_000);
        assertTrue(BackendTestSupport.fetchedParticipant("contest-poll", "p-poll-1").getVoteCountData().hasVoted());
        assertEquals(3, AppStart.shownTexts(article.getWindow().getDecorView()).stream().filter(t -> t.endsWith("%")).count());
    }

    @Test
    public void anEndedContestShowsItsResults() throws Exception {
        Activity archive = AppStart.open("belsatro://contest/contest-archive");
        AppStart.shows(archive, "2: Spring rain");
        List<String> texts = AppStart.shownTexts(archive.getWindow().getDecorView());
        int first = texts.indexOf("1: Blossom");
        // indexOf is -1 for a missing text, so the check also needs first to be at least 0.
        assertTrue(texts.toString(), first >= 0 && first < texts.indexOf("2: Spring rain"));
    }

    @Test
    public void aSignedInUserRatesAParticipantAndSavesIt() throws Exception {
        // The provider code request signs the user in, so the rating can be saved.
        assertTrue(BackendTestSupport.run(new ProviderCodeRegistrationRequest(BackendTestSupport.PROVIDER, "246810")));
        Activity page = AppStart.open("belsatro://participant/p-rate-2?intent_contest_key=contest-rating");
        AppStart.shows(page, "Look");
        for (View bar : AppStart.shownViews(page, R.id.belsatro_sub_rating_row_rating_bar)) {
            // Presses and releases near the right end of each bar, at width - 1, which on a rating
            // bar picks its highest value.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 1, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, bar.getWidth() - 1, 1, 0));
        }
        page.findViewById(R.id.belsatro_rating_scroll_fragment_sub_rating_save_button).performClick();
        AppStart.idleUntil(() -> BackendTestSupport.fetchedParticipant("contest-rating", "p-rate-2").getVoteCountData().hasVoted(), 5_000);
        // Waits for the backend to report the saved rating as a vote, then expects a free-vote
        // count of 10.
        assertEquals(10, BackendTestSupport.fetchedParticipant("contest-rating", "p-rate-2").getVoteCountData().getMyVotes().getFreeCount());
    }
}
