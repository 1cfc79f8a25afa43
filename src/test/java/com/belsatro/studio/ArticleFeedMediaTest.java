/*
 * Opens content screens by internal URL after a full app start, as navigation items open them, and
 * checks what each screen shows or starts. The screens cover article layouts and a countdown,
 * paging feeds, tab bars, ads, images, video, PDF, web pages, external browser hand-offs, sharing
 * and web apps that receive the signed-in user's token. open builds each BelsatroScreenActivity
 * and keeps its controller in a static list. @After pauses and stops every controller in that list
 * and then empties it. shown polls the view tree for a visible view of a type that matches a
 * predicate. The test runs on a tall screen qualifier, with the PDF renderer shadowed by
 * PdfRendererOnThisDevice.
 */
package com.belsatro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.app.factory.AppAdFactory;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.activity.navigation.InnerNavigationFragment;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.sdk.activity.web.BelsatroTWA;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.feed.InnerNavigationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.user.FirebaseProviderRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Article, feed and media: each job opened from its internal URL after the app's start, as a
 * navigation item opens it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = {PdfRendererOnThisDevice.class, PdfRendererOnThisDevice.Page.class})
public class ArticleFeedMediaTest {

    // Every test begins with the backend started and the splash already run, as the app would be
    // before a navigation item is used.
    @Before
    public void startApp() throws Exception {
        // The backend must be up before the start, because the splash loads its data from it.
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
    }

    /** The screens the test opened: left paused at its end, so their live times stop refreshing (one reached the next test's setup). */
    private static final List<ActivityController<BelsatroScreenActivity>> opened = new ArrayList<>();

    @After
    public void pauseScreens() {
        // Screens are only paused and stopped, not destroyed. The list is static, so clearing it
        // keeps the next test from handling these screens again.
        for (ActivityController<BelsatroScreenActivity> screen : opened) screen.pause().stop();
        opened.clear();
    }

    private static Activity open(String url) {
        // Builds the intent as a navigation click would. The activity is set up, its controller is
        // recorded for @After, and the activity is returned.
        Intent intent = OnBelsatroContentClick.internalUrl(url).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        opened.add(Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** The first shown view under the activity that matches, once there is one. */
    private static <V extends View> V shown(Activity activity, Class<V> type, Predicate<V> which) throws Exception {
        // found is a one-element array because the lambda cannot assign a local variable. Only the
        // first match in depth-first order is kept, and later matches are ignored.
        View root = activity.getWindow().getDecorView();
        Object[] found = {null};
        AppStart.idleUntil(() -> {
            AppStart.walk(root, view -> {
                if (found[0] == null && view.isShown() && type.isInstance(view) && which.test(type.cast(view))) found[0] = view;
            });
            return found[0] != null;
        }, 15_000);
        // On a timeout, the failure message names the type and lists the texts that are shown,
        // which helps diagnose the failure.
        assertNotNull("no " + type.getSimpleName() + " in " + AppStart.shownTexts(root), found[0]);
        return type.cast(found[0]);
    }

    private static TextView text(Activity activity, String start) throws Exception {
        // Returns the first shown TextView whose text starts with the prefix, waiting up to 15
        // seconds for it.
        return shown(activity, TextView.class, view -> view.getText().toString().startsWith(start));
    }

    @Test
    public void articleShowsItsStacksSlidesAndAdField() throws Exception {
        Activity article = open("belsatro://article/article-showcase");
        ViewPager2 slides = shown(article, ViewPager2.class, view -> view.getId() == R.id.slides_stack_view_pager);
        // The slides are counted with the adapter's getRealItemCount, not getItemCount.
        assertEquals(3, ((BelsatroArticleAdapter) slides.getAdapter()).getRealItemCount());
        // The two stacks are told apart by the orientation of their stack_content layouts: one
        // horizontal and one vertical, each expected to hold two children.
        LinearLayout row = shown(article, LinearLayout.class, view -> view.getId() == R.id.stack_content
                && view.getOrientation() == LinearLayout.HORIZONTAL);
        assertEquals(2, row.getChildCount());
        LinearLayout column = shown(article, LinearLayout.class, view -> view.getId() == R.id.stack_content
                && view.getOrientation() == LinearLayout.VERTICAL);
        assertEquals(2, column.getChildCount());
        // findText does not check visibility; the text size must still be positive.
        assertTrue(findText(column, "Stacked text").getTextSize() > 0);
        // The article's ad field holds an image ad, so its first child is a BelsatroImageView.
        assertTrue(shown(article, BelsatroAdView.class, view -> true).getChildAt(0) instanceof BelsatroImageView);
    }

    @Test
    public void liveTimeCountsDownToItsEnd() throws Exception {
        Activity article = open("belsatro://article/article-showcase");
        // The groups capture days, hours, minutes and seconds, in that order, for seconds() to
        // combine.
        Pattern format = Pattern.compile("Festival in (\\d+) days, (\\d\\d):(\\d\\d):(\\d\\d)");
        TextView festival = text(article, "Festival in");
        Matcher first = format.matcher(festival.getText());
        assertTrue(festival.getText().toString(), first.matches());
        // Computes the seconds left from the current clock to the event's fixed end. The 60-second
        // tolerance covers the time between the render and this line.
        long left = (Instant.parse("2030-06-01T10:00:00Z").toEpochMilli() - System.currentTimeMillis()) / 1000;
        assertEquals(left, seconds(first), 60);
        // Waits for the text to change, then checks that the new value parses and counts fewer
        // seconds.
        AppStart.idleUntil(() -> !festival.getText().toString().equals(first.group()), 10_000);
        Matcher next = format.matcher(festival.getText());
        assertTrue(next.matches() && seconds(next) < seconds(first));
    }

    private static long seconds(Matcher time) {
        // Example: "2 days, 03:04:05" gives ((2*24+3)*60+4)*60+5 = (51*60+4)*60+5 = 3064*60+5 =
        // 183845 seconds.
        return ((Long.parseLong(time.group(1)) * 24 + Long.parseLong(time.group(2))) * 60 + Long.parseLong(time.group(3))) * 60
                + Long.parseLong(time.group(4));
    }

    @Test
    public void feedLoadsItsNextPagesAtItsEnd() throws Exception {
        Activity feed = open("belsatro://feed/feed-news");
        RecyclerView list = shown(feed, RecyclerView.class, view -> view.getId() == R.id.belsatro_feed_widget_recycler);
        // Each poll scrolls to the current last item, so reaching the end triggers the next page.
        // The loop stops once a title from a later page is shown.
        AppStart.idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return AppStart.shownTexts(list).contains("Photo contest winners");
        }, 15_000);
        assertTrue(AppStart.shownTexts(list).toString(), AppStart.shownTexts(list).contains("Photo contest winners"));
    }

    @Test
    public void feedTabsShowTheirFeedsPageByPage() throws Exception {
        Activity tabs = open("belsatro://feed/feed-tabs");
        // Waiting for a navigation layout with exactly two items picks the inner tab bar.
        BelsatroNavigationLayout bar = shown(tabs, BelsatroNavigationLayout.class, view -> view.getNavItemCount() == 2);
        InnerNavigationFragment fragment = (InnerNavigationFragment) ((BelsatroScreenActivity) tabs).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof InnerNavigationFragment).findFirst().orElseThrow();
        // The News feed loads its next pages while its end shows and scrolls down to them: its top is scrolled back to.
        RecyclerView news = shown(tabs, RecyclerView.class, view -> view.getId() == R.id.belsatro_feed_widget_recycler && isIn(view, fragment.viewPager));
        // Each poll scrolls the News list to position 0, until the first item's title shows.
        AppStart.idleUntil(() -> {
            news.scrollToPosition(0);
            return AppStart.shownTexts(news).contains("Welcome to Belsatro Studio");
        }, 15_000);
        text(tabs, "Welcome to Belsatro Studio");
        // Climbs from the Community label up to the bar and clicks each BelsatroNavigationView
        // passed on the way. The loop stops at the bar itself, so the label must sit inside the
        // bar.
        for (ViewParent item = findText(bar, "Community").getParent(); item != bar; item = item.getParent()) {
            if (item instanceof BelsatroNavigationView) ((View) item).performClick();
        }
        // Page 1 is the second tab, Community; its feed must then show its own first item.
        AppStart.idleUntil(() -> fragment.viewPager.getCurrentItem() == 1, 5_000);
        assertEquals(1, fragment.viewPager.getCurrentItem());
        text(tabs, "Community: Morning at the market");
    }

    /** A feed update with one tab fewer reaches the tab bar as well as the pager. */
    @Test
    public void aFeedUpdateGivesTheTabBarItsNewTabs() throws Exception {
        Activity tabs = open("belsatro://feed/feed-tabs");
        BelsatroNavigationLayout bar = shown(tabs, BelsatroNavigationLayout.class, view -> view.getNavItemCount() == 2);
        InnerNavigationFragment fragment = (InnerNavigationFragment) ((BelsatroScreenActivity) tabs).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof InnerNavigationFragment).findFirst().orElseThrow();
        // Replaces the navigation data with a one-tab block, parsed by a Gson that keeps only
        // @Expose fields. updateContent must then bring both the pager's adapter and the bar down
        // to one item.
        fragment.navigationData = BelsatroRealm.getGsonParserBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"location\": \"top\", \"navigation_block\": {\"nav_list\": [{\"internal_url\": \"belsatro://feed/feed-news\", \"text\": \"News\"}]}}",
                InnerNavigationData.class);
        fragment.updateContent();
        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals(fragment.adapter.getItemCount(), bar.getNavItemCount());
    }

    private static TextView findText(View root, String start) {
        // Unlike text, this search is immediate and ignores visibility; it fails the test when no
        // text has the prefix.
        TextView[] found = {null};
        AppStart.walk(root, view -> {
            if (found[0] == null && view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) found[0] = (TextView) view;
        });
        assertNotNull(start, found[0]);
        return found[0];
    }

    @Test
    public void adsShowOnTheScreenAndInTheFeed() throws Exception {
        Activity screen = open("belsatro://screen/screen-ads");
        // The top, bottom and overlay containers are each checked for their own kind of ad: an
        // article, an image ad and a video.
        View top = screen.findViewById(R.id.belsatro_content_activity_top_ad_container_layout);
        shown(screen, BelsatroArticleView.class, view -> isIn(view, top));
        text(screen, "Evening concert");
        shown(screen, BelsatroImageView.class, view -> view.getParent() instanceof BelsatroAdView
                && isIn(view, screen.findViewById(R.id.belsatro_content_activity_bottom_ad_container_layout)));
        shown(screen, BelsatroVideoView.class, view -> isIn(view, screen.findViewById(R.id.belsatro_content_activity_overlay_ad_container_layout)));

        // The feed must also carry an image ad among its items.
        Activity feed = open("belsatro://feed/feed-news");
        shown(feed, BelsatroAdView.class, view -> view.getChildAt(0) instanceof BelsatroImageView);
    }

    private static boolean isIn(View view, View container) {
        // Starts at the view itself, so a view counts as inside its own container. The walk stops
        // when a parent is not a View, which covers the top of the tree and a null parent.
        for (Object at = view; at instanceof View; at = ((View) at).getParent()) if (at == container) return true;
        return false;
    }

    @Test
    public void imageShowsWithItsTitle() throws Exception {
        Activity image = open("belsatro://image/img-harbour");
        text(image, "Harbour at dawn");
        // The image view is matched by its id alone, whatever class it is.
        shown(image, View.class, view -> view.getId() == R.id.image_fragment_image);
    }

    @Test
    public void videoShowsItsUrl() throws Exception {
        // The video URL travels as the intent_video_url query parameter; the player's WebView must
        // load a URL that contains it.
        Activity video = open("belsatro://video/video-intro?intent_video_url=http://localhost:8089/media/intro.mp4");
        WebView player = shown(video, WebView.class, view -> shadowOf(view).getLastLoadedUrl() != null);
        assertTrue(shadowOf(player).getLastLoadedUrl(), shadowOf(player).getLastLoadedUrl().contains("localhost:8089/media/intro.mp4"));
    }

    // An image ad used as a preroll, given as JSON for the app's Gson parser.
    private static final String PREROLL = "{\"ad_key\":\"ad-preroll\",\"type\":\"image\",\"title\":\"Coffee offer\",\"image\":{\"key\":\"img-coffee\"}}";

    private static BelsatroVideoData video(String ads) {
        // ads is pasted inside the JSON object, so it must be empty or begin with a comma.
        return BelsatroRealm.getGsonParser().fromJson("{\"url\":\"http://localhost:8089/media/intro.mp4\"" + ads + "}", BelsatroVideoData.class);
    }

    /** With the app's ad factory, a video's own preroll shows before the video. */
    @Test
    public void videoShowsItsOwnPreroll() throws Exception {
        // The image screen serves only as the host context for a BelsatroVideoView built by hand.
        BelsatroVideoView view = new BelsatroVideoView(open("belsatro://image/img-harbour"));
        view.setVideoData(video(",\"ad_preroll\":" + PREROLL));
        // The view's adView must be visible when the video data carries its own preroll.
        assertEquals(View.VISIBLE, view.adView.getVisibility());
    }

    /** A preroll the ad factory gives for full screen only doesn't show outside full screen. */
    @Test
    public void fullScreenOnlyPrerollWaitsForFullScreen() throws Exception {
        AdData preroll = BelsatroRealm.getGsonParser().fromJson(PREROLL, AdData.class);
        // Replaces the shared ad factory with one that gives every video a full-screen-only config
        // with the preroll. finally puts back a plain AppAdFactory, even when an assertion fails.
        BelsatroSettings.factory().setAdFactory(new AppAdFactory() {
            @Override
            public VideoAdConfig createVideoAdConfig(BelsatroVideoData videoData) {
                return new VideoAdConfig().setFullScreenOnly(true).setPreroll(preroll);
            }
        });
        try {
            BelsatroVideoView view = new BelsatroVideoView(open("belsatro://image/img-harbour"));
            BelsatroVideoData video = video("");
            view.setVideoData(video);
            // Outside full screen (false), the config is full-screen-only, so the ad view must
            // stay gone.
            assertTrue(view.isFullScreenOnly(video, false));
            assertEquals(View.GONE, view.adView.getVisibility());
        } finally {
            BelsatroSettings.factory().setAdFactory(new AppAdFactory());
        }
    }

    @Test
    public void pdfShowsItsPagesAndAMissingOneStopsLoading() throws Exception {
        Activity pdf = open("belsatro://pdf/pdf-guide?url=http://localhost:8089/media/guide.pdf");
        // The page counter and the PDF viewer's RecyclerView both show a single page.
        text(pdf, "1 of 1");
        RecyclerView pages = shown(pdf, RecyclerView.class, view -> view.getId() == com.rajat.pdfviewer.R.id.recyclerView);
        assertEquals(1, pages.getAdapter().getItemCount());

        BelsatroScreenActivity missing = (BelsatroScreenActivity) open("belsatro://pdf/pdf-missing?url=http://localhost:8089/media/missing.pdf");
        // For a PDF that cannot be fetched, the screen must leave its loading phase rather than
        // stay there.
        AppStart.idleUntil(() -> !missing.isLoadingPhase(), 15_000);
        assertTrue(!missing.isLoadingPhase());
    }

    @Test
    public void webPageLoadsItsUrl() throws Exception {
        Activity web = open("belsatro://web/web-help?url=http://localhost:8089/media/help.html");
        WebView page = shown(web, WebView.class, view -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals("http://localhost:8089/media/help.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void browserCustomTabAndTwaOpenTheUrlOutside() throws Exception {
        String url = "http://localhost:8089/media/help.html";
        // browser starts the VIEW intent at once. cct and twa first start their own activity,
        // which is built here so that it in turn starts the VIEW intent.
        for (String type : new String[]{"browser", "cct", "twa"}) {
            Activity home = open("belsatro://screen/screen-home");
            // The click is sent through a fresh home screen's decor view, so the intents are
            // queued on that activity.
            OnBelsatroContentClick.internalUrl("belsatro://" + type + "/" + type + "-help?url=" + url).onClick(home.getWindow().getDecorView());
            Intent next = nextStarted(home);
            if (!"browser".equals(type)) {
                Class<? extends Activity> web = "cct".equals(type) ? BelsatroCCT.class : BelsatroTWA.class;
                assertEquals(web.getName(), next.getComponent().getClassName());
                Activity trampoline = Robolectric.buildActivity(web, next).setup().get();
                next = nextStarted(trampoline);
            }
            assertEquals(type, Intent.ACTION_VIEW, next.getAction());
            assertEquals(type, url, next.getDataString());
        }
    }

    /** The next activity started, past the start screens' requests of the notification permission. */
    private static Intent nextStarted(Activity activity) {
        // The start screens request the notification permission as a started intent; those intents
        // are skipped until another one, or null, comes up.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void shareSendsTheLinkToTheChosenApp() throws Exception {
        String link = "https://content-links.example/article/article-welcome";
        for (String app : new String[]{"com.example.mail", "com.example.chat"}) {
            // Registers two ACTION_SEND text/plain targets, so the share list has two rows.
            // Clicking row 1 must send to the second one registered.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        Activity share = open("belsatro://share/" + link);
        ListView apps = shown(share, ListView.class, view -> view.getId() == R.id.share_list && view.getCount() == 2);
        shadowOf(apps).performItemClick(1);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getPackage());
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Signs in with email as the profile screen does: a Firebase account, its ID token to the backend. */
    private static FirebaseUser signIn() throws Exception {
        // The nanoTime suffix gives each call a new email address. getResult is read straight
        // away, so each task must already be complete here.
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword("anna" + System.nanoTime() + "@example.com",
                "secret-1").getResult().getUser();
        // Sends the Firebase ID token to the backend, as the profile screen's email sign-in does.
        assertTrue(BackendTestSupport.run(new FirebaseProviderRegistrationRequest(user.getIdToken(false).getResult().getToken())));
        return user;
    }

    @Test
    public void loggedInWebAppGetsTheUsersSignedToken() throws Exception {
        signIn();
        // The web app's URL gets a token query parameter. It is checked as a JWT with the device
        // secret and must carry the signed-in user's key as user_id.
        Activity app = open("belsatro://aftv-pickguru/pick?url=http://localhost:8089/media/help.html");
        WebView page = shown(app, WebView.class, view -> shadowOf(view).getLastLoadedUrl() != null);
        Uri loaded = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/media/help.html", loaded.getPath());
        JwtTokenHelper token = new JwtTokenHelper(BelsatroSettings.user().getDeviceSecret());
        token.decodeToken(loaded.getQueryParameter("token"));
        assertTrue(token.isValid());
        assertEquals(BelsatroSettings.user().getMyUserKey(), token.getPayload().getString("user_id"));
    }

    @Test
    public void firebaseWebAppGetsTheIdTokenOnItsOwnPages() throws Exception {
        FirebaseUser user = signIn();
        String url = "http://localhost:8089/media/help.html";
        Activity app = open("belsatro://reactoo/studio?url=" + url);
        WebView page = shown(app, WebView.class, view -> url.equals(shadowOf(view).getLastLoadedUrl()));
        shadowOf(page).pushEntryToHistory(url); // the device's web view has loaded the page
        // The page-finished callback is invoked directly, so the app injects its sign-in script.
        // The evaluated call must pass the user's current ID token and the configured domain.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        AppStart.idleUntil(() -> shadowOf(page).getLastEvaluatedJavascript().startsWith("reactoo"), 5_000);
        assertEquals("reactooEventDispatcher('providerAuth', {\"token\": \"" + user.getIdToken(false).getResult().getToken()
                + "\", \"domain\": \"customer.example\"})", shadowOf(page).getLastEvaluatedJavascript());
    }
}
