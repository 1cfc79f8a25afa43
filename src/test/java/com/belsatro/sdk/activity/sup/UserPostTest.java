/*
 * Publishes a user post through the app's screens and checks that it reaches the backend. The test
 * starts the backend and the database, opens the news feed until its plus button shows, and fills
 * the post screen with text and a video link. It then previews and publishes the post, reloads the
 * feed and opens the article behind the feed page's first item. Each step waits through
 * AppStart.idleUntil with a time limit, so a later step runs only once the views or data it needs
 * exist.
 */
package com.belsatro.sdk.activity.sup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.studio.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UserPostTest {

    /**
     * The video link typed into the post; the last assertion expects the stored article to hold it
     * unchanged as its video URL.
     */
    private static final String VIDEO = "http://localhost:8089/media/intro.mp4";

    /**
     * Builds the screen activity from the intent that the internal URL makes and takes it through
     * setup, so its views exist before the caller looks them up.
     */
    private static BelsatroScreenActivity open(String url) {
        return Robolectric.buildActivity(BelsatroScreenActivity.class, OnBelsatroContentClick.internalUrl(url)
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    @Test
    public void aPublishedPostOpensWithItsTextAndVideo() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        View feed = open("belsatro://feed/feed-news").getWindow().getDecorView();
        AppStart.idleUntil(() -> feed.findViewById(R.id.belsatro_sup_feed_post_plus_button) != null, 15_000);

        BelsatroScreenActivity sup = open("belsatro://sup/sup-news");
        AppStart.idleUntil(() -> sup.findViewById(R.id.belsatro_sup_fragment_edit_text) != null, 15_000);
        // The condition never holds, so this waits out the whole limit while posted work runs.
        AppStart.idleUntil(() -> false, 2_000); // the post template loads
        ((EditText) sup.findViewById(R.id.belsatro_sup_fragment_edit_text)).setText("Sunny day at the harbour");
        sup.findViewById(R.id.belsatro_sup_fragment_tab_video).performClick();
        ((EditText) sup.findViewById(R.id.belsatro_sup_fragment_video_link_edit_text)).setText(VIDEO);
        AppStart.idleUntil(() -> false, 2_000); // the link is checked
        sup.onOkClick(null); // Preview
        AppStart.idleUntil(() -> false, 1_000);
        sup.onOkClick(null); // Publish
        // The test takes the activity finishing as the sign that publishing is done, and waits up
        // to ten seconds for it.
        AppStart.idleUntil(sup::isFinishing, 10_000);

        AtomicReference<BelsatroFeedData> news = new AtomicReference<>();
        // onData puts the loaded feed into the reference, which the next line polls until it is
        // set.
        BelsatroSDK.getFeed("feed-news").setUpdateInterval(0).onData(news::set).load();
        AppStart.idleUntil(() -> news.get() != null, 10_000);
        // The key of the first content item on the feed's page, which the test expects to be the
        // post it has just published.
        String key = news.get().getPage().getContent().get(0).getKey();
        View post = open("belsatro://article/" + key).getWindow().getDecorView();
        AppStart.idleUntil(() -> AppStart.shownTexts(post).contains("Sunny day at the harbour"), 10_000);
        assertTrue(AppStart.shownTexts(post).toString(), AppStart.shownTexts(post).contains("Sunny day at the harbour"));

        BelsatroArticleData article = BelsatroSDK.getArticle(key).getData();
        // The first thumbnail field of type video; orElseThrow fails the test when the stored
        // article has none.
        ArticleFieldData video = article.getThumbnail().stream().filter(f -> "video".equals(f.getType())).findFirst().orElseThrow();
        assertEquals(VIDEO, video.getVideo().getUrl());
    }
}
