/*
 * Runs the app's start-up against the backend that BackendTestSupport starts and checks which push
 * topics the device ends up subscribed to. A new install follows the default topics, an unfollow
 * outlives a relaunch, and the follow button inside an article subscribes its topic. Subscriptions
 * are read by reflection from FirebaseMessaging's topics set, and follow state is read from stored
 * TopicData. launch() replays a fresh process start each time it is called.
 */
package com.belsatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.notifications.topic.BelsatroTopicManager;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.follow.TopicFollowButton;
import com.belsatro.studio.AppStart;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Push topics from the app's start: the default topics, the follow button of an article. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    @Before
    public void startBackend() throws Exception {
        BackendTestSupport.start();
    }

    /** The device's topic subscriptions, as the Messaging stand-in keeps them. */
    @SuppressWarnings("unchecked")
    private static Set<String> subscribed() throws Exception {
        // The private field is read directly, so the set returned is the live one: clearing it
        // empties the device's subscriptions for the rest of the test.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    /**
     * Gives three answers: null when no TopicData is stored for the key, otherwise its follow
     * flag. Callers compare with Boolean.FALSE.equals or Boolean.TRUE.equals, so a missing topic
     * counts as "not yet".
     */
    private static Boolean following(String topicKey) {
        return BelsatroRealmHelper.read(realm -> {
            TopicData topic = TopicData.getTopic(realm, topicKey);
            return topic != null ? topic.isFollowing() : null;
        }).runTransactionSync();
    }

    /** Launches the app as a new process (whose loaders fetch again) and shows its start screen and its feed. */
    private static void launch() throws Exception {
        BelsatroSdkHelper.resetFetchTimes("");
        // The first intent that AppStart.start returns is the start screen, and it is launched
        // here through a full activity lifecycle.
        Intent home = AppStart.start(AppStart.launchIntent(null)).get(0);
        Robolectric.buildActivity(BelsatroScreenActivity.class, home).setup();
        List<Object> feed = new ArrayList<>();
        BelsatroSDK.getFeed("feed-news").onData(feed::add).load(); // joins the screen's fetch
        // Returns once the feed has delivered data, waiting at most 15 s.
        AppStart.idleUntil(() -> !feed.isEmpty(), 15_000);
    }

    @Test
    public void aNewInstallFollowsTheDefaultTopicsAndAnUnfollowStaysOverTheStartScreenAndTheNextLaunch() throws Exception {
        // A new install: no follow state stored, no topic subscribed.
        BelsatroRealmHelper.transaction(realm -> realm.where(TopicData.class).findAll().deleteAllFromRealm()).runTransactionSync();
        subscribed().clear();
        launch();
        // Waiting for a count of 2 keeps the exact-set check below from running while
        // subscriptions are still being made.
        AppStart.idleUntil(() -> subscribed().size() == 2, 5_000);
        assertEquals(Set.of("topic-all", "topic-news"), subscribed());

        BelsatroTopicManager.unfollowTopic("topic-news");
        AppStart.idleUntil(() -> Boolean.FALSE.equals(following("topic-news")), 5_000);
        // The second launch must not subscribe topic-news again, because the stored unfollow
        // (FALSE, not null) wins over the defaults.
        launch();
        assertEquals(Set.of("topic-all"), subscribed());
        assertEquals(Boolean.FALSE, following("topic-news"));
    }

    @Test
    public void theFollowButtonOfAnArticleFollowsItsTopic() throws Exception {
        AppStart.start(AppStart.launchIntent(null));
        // Unfollowing first gives a known start state, so the click later in the test has to
        // change it to following.
        BelsatroTopicManager.unfollowTopic("topic-news");
        AppStart.idleUntil(() -> Boolean.FALSE.equals(following("topic-news")), 5_000);

        Intent article = OnBelsatroContentClick.internalUrl("belsatro://article/article-welcome").makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        View screen = Robolectric.buildActivity(BelsatroScreenActivity.class, article).setup().get().getWindow().getDecorView();
        AppStart.idleUntil(() -> {
            // The follow field is further down the article: scrolled to as a user does.
            RecyclerView fields = AppStart.find(AppStart.find(screen, BelsatroArticleView.class), RecyclerView.class);
            // Each poll scrolls 100 px until the button's label is shown. The null check covers
            // polls where the article's list is not yet in the hierarchy.
            if (fields != null) fields.scrollBy(0, 100);
            return AppStart.shownTexts(screen).contains("Follow news");
        }, 15_000);
        AppStart.settle(screen);
        TopicFollowButton button = AppStart.find(screen, TopicFollowButton.class);
        button.performClick();
        AppStart.idleUntil(() -> Boolean.TRUE.equals(following("topic-news")), 5_000);
        // Once the stored state is true, the button's label reads "Following news" instead of
        // "Follow news".
        assertEquals("Following news", AppStart.find(button, TextView.class).getText().toString());
        assertTrue(subscribed().contains("topic-news"));
    }
}
