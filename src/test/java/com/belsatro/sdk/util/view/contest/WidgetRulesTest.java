/*
 * Checks contest and list widgets under Robolectric against data parsed from JSON and stored in
 * the local database. The vote button must show whether a free vote is left for its participant,
 * and the rating bar must scale the user's votes into its rating. The channel list adapter must
 * keep its header apart from its rows and ask for the next page once per token. The countdown view
 * must split the time left into fields and call its finished listener once the date has passed.
 */
package com.belsatro.sdk.util.view.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.convo.ConvoChannelListAdapter;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.util.view.time.CountDownTimeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private Context context;

    @Before
    public void setUp() {
        RealmTestSupport.start();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Uses the SDK's Gson parser so that the JSON field names map as they do for server data.
     */
    private static <T> T parse(String json, Class<T> type) {
        return BelsatroRealm.getGsonParser().fromJson(json, type);
    }

    /**
     * Relies on the button's first child being a ViewGroup whose first child is the label
     * TextView.
     */
    private static String label(BelsatroVoteButton button) {
        ViewGroup content = (ViewGroup) button.getChildAt(0);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void voteButtonShowsWhetherAFreeVoteIsLeftAndTheRatingBarScalesMyVotes() throws Exception {
        // The contest is open from one hour ago to one hour ahead, allows one free vote per
        // participant and no contest-wide cap, and rates up to 5 with half steps and 10 votes per
        // participant.
        BelsatroContestData contest = parse("{\"key\":\"widget-contest\",\"config\":{\"start\":" + RealmTestSupport.at(-3_600_000L) + ",\"end\":" + RealmTestSupport.at(3_600_000L)
                + ",\"free\":{\"max_contest\":0,\"max_participant\":1},\"rating\":{\"max_rating\":5,\"max_per_participant\":10,\"step_size\":\"half\"}}}",
                BelsatroContestData.class);
        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(contest);
            // fresh has no votes of the user; voted already has one free vote, which reaches the
            // per-participant limit of 1.
            realm.copyToRealmOrUpdate(parse("{\"key\":\"fresh\",\"contest_key\":\"widget-contest\",\"vote_count\":{\"key\":\"fresh\",\"total_vote_count\":3}}", BelsatroParticipantData.class));
            realm.copyToRealmOrUpdate(parse("{\"key\":\"voted\",\"contest_key\":\"widget-contest\",\"vote_count\":{\"key\":\"voted\",\"total_vote_count\":4,"
                    + "\"my_votes\":{\"free_count\":1,\"total_count\":1}}}", BelsatroParticipantData.class));
        }).runTransactionSync();

        BelsatroVoteButton fresh = new BelsatroVoteButton(context);
        fresh.setContestKey("widget-contest");
        fresh.setParticipantKey("fresh");
        BelsatroVoteButton voted = new BelsatroVoteButton(context);
        voted.setContestKey("widget-contest");
        voted.setParticipantKey("voted");
        String vote = context.getString(R.string.belsatro_vote);
        String hasVoted = context.getString(R.string.belsatro_voted);
        // The buttons read the stored data asynchronously, so the test waits until both show their
        // final state.
        RealmTestSupport.idleUntil(() -> fresh.isClickable() && hasVoted.equals(label(voted)));
        assertEquals(vote, label(fresh));
        assertTrue(fresh.isClickable());
        assertEquals(hasVoted, label(voted));
        // A participant whose free limit is reached gets the voted label and cannot be clicked
        // again, while the other keeps the vote label and stays clickable.
        assertFalse(voted.isClickable());

        BelsatroRatingBar ratingBar = new BelsatroRatingBar(context);
        // 4 of the 10 votes allowed per participant scale to a rating of 4 / 10 × 5 = 2.0 out of
        // 5, and the step "half" gives 0.5.
        ratingBar.setupRating(contest, parse("{\"key\":\"r\",\"vote_count\":{\"key\":\"r\",\"my_votes\":{\"total_count\":4}}}", BelsatroParticipantData.class));
        assertEquals(5, ratingBar.getMaxRating());
        assertEquals(2.0f, ratingBar.getCurrentRating(), 0.01f);
        assertEquals(0.5f, ratingBar.getStepSize(), 0.001f);
    }

    @Test
    public void adapterKeepsHeadersApartFromRowsAndAsksForTheNextPageOnce() {
        ConvoChannelListAdapter adapter = new ConvoChannelListAdapter();
        // An array lets the anonymous observer change the counter.
        int[] shown = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0]++;
            }
        });
        adapter.addHeader(new TextView(context));
        adapter.add("c1", parse("{\"key\":\"c1\",\"title\":\"First\"}", ConvoChannelData.class));
        adapter.add("c2", parse("{\"key\":\"c2\",\"title\":\"Second\"}", ConvoChannelData.class));
        // Adding an existing key returns false but replaces the row's content, as getItem(0)
        // reading "First again" shows.
        assertFalse(adapter.add("c1", parse("{\"key\":\"c1\",\"title\":\"First again\"}", ConvoChannelData.class)));
        // The item count includes the header, so 1 header + 2 rows gives 3, rows start at adapter
        // index 1, and getItem indexes rows only.
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.getRealItemCount());
        assertEquals(1, adapter.getRealFirstItemIndex());
        assertEquals("First again", ((ConvoChannelData) adapter.getItem(0)).getTitle());
        // The header and the three add calls together produce four change notifications.
        assertEquals(4, shown[0]);

        List<String> fetched = new ArrayList<>();
        adapter.setNextToken("page-2");
        adapter.setFetchMoreListener(fetched::add);
        // The RecyclerView gets a layout manager and a parent so that view holders can be created
        // and bound as they would be in a screen.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        FrameLayout parent = new FrameLayout(context);
        parent.addView(list);
        // Binding the last position twice asks for the next page only once for the same token.
        for (int round = 0; round < 2; round++) {
            RecyclerView.ViewHolder last = adapter.onCreateViewHolder(list, adapter.getItemViewType(2));
            adapter.onBindViewHolder(last, 2);
        }
        assertEquals(List.of("page-2"), fetched);
    }

    @Test
    public void countDownSplitsTheTimeLeftAndFinishesAtTheDate() {
        CountDownTimeView timer = new CountDownTimeView(context);
        // 90,061,500 ms is 1 day + 1 hour + 1 minute + 1 second + 500 ms, so each field shows
        // "01"; the extra 500 ms keeps the seconds at 01 despite the time that passes before
        // onUpdate.
        timer.setCountDownToDate(new Date(System.currentTimeMillis() + 90_061_500L));
        timer.onUpdate();
        assertEquals("01", ((TextView) timer.findViewById(R.id.belsatro_time_view_start_days)).getText().toString());
        assertEquals("01", ((TextView) timer.findViewById(R.id.belsatro_time_view_start_hours)).getText().toString());
        assertEquals("01", ((TextView) timer.findViewById(R.id.belsatro_time_view_start_minutes)).getText().toString());
        assertEquals("01", ((TextView) timer.findViewById(R.id.belsatro_time_view_seconds)).getText().toString());

        List<Boolean> finished = new ArrayList<>();
        timer.setOnCountDownFinishedListener(finished::add);
        // A date already in the past makes onUpdate call the finished listener with true.
        timer.setCountDownToDate(new Date(System.currentTimeMillis() - 1000));
        timer.onUpdate();
        assertTrue(finished.get(0));
    }
}
