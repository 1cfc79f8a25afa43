/*
 * Runs the app from its launcher under Robolectric and follows what each screen shows, requests or
 * stores. Each test starts BackendTestSupport's backend, then launches the splash through
 * AppStart.start, which accepts any consent screen and returns the screens the splash queued. The
 * test then builds the screen activities from those intents, or from intents that a click queued
 * on the application. Data arrives on background threads, so each check first polls with
 * AppStart.idleUntil or settle, which step the main looper. Shared static settings that a test
 * changes are reset in finally blocks, so the reset runs even when an assertion fails.
 */
package com.belsatro.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.app.StudioApplication;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.BelsatroUpdateFragment;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.BelsatroArticleFragment;
import com.belsatro.sdk.activity.convention.BelsatroConventionFragment;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.activity.profile.user.BelsatroUserLoginAndProfileView;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.user.ProviderCodeRegistrationRequest;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.BelsatroValues.BelsatroGender;
import com.belsatro.sdk.util.location.CitySearchView;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.belsatro.studio.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The app starts from its launcher against the backend stand-in and reaches its start screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs before each test, because both the splash and the screens load their content from this
     * backend.
     */
    @Before
    public void startBackend() throws Exception {
        // This must run before any launch; the splash asks the backend for its start data as soon
        // as it is set up.
        BackendTestSupport.start();
    }

    @Test
    public void launcherReachesTheStartScreenWhichAsksForNotificationsAndSwitchesTabs() throws Exception {
        // Guards that Robolectric built the app's own StudioApplication from the manifest and not
        // a plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof StudioApplication);

        // A null URL gives the launcher intent. AppStart.start accepts the consent screen itself
        // and keeps it out of the list, so exactly one screen is expected here: the home screen
        // named by SCREEN_KEY.
        List<Intent> started = AppStart.start(AppStart.launchIntent(null));
        assertEquals(1, started.size());
        Intent home = started.get(0);
        assertEquals(BelsatroScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("screen-home", home.getStringExtra(BelsatroIntentKeys.SCREEN_KEY));

        // Robolectric does not start queued intents on its own, so the home screen is built and
        // set up here from the splash's intent.
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, home).setup().get();
        View screen = activity.getWindow().getDecorView();
        List<String> bottomNav = new ArrayList<>();
        // The bottom navigation fills in asynchronously. The list is cleared and rebuilt on each
        // poll, because walking the tree again would otherwise add every item a second time. The
        // map item is the one waited for.
        AppStart.idleUntil(() -> {
            bottomNav.clear();
            AppStart.walk(screen, view -> {
                if (view instanceof BelsatroNavigationLayout && view.isShown()) {
                    BelsatroNavigationLayout layout = (BelsatroNavigationLayout) view;
                    // Collects the internal URL of every item in each shown
                    // BelsatroNavigationLayout, whether or not that item is visible itself.
                    for (int i = 0; i < layout.getNavItemCount(); i++) bottomNav.add(layout.getNavigationData(i).getInternalUrl());
                }
            });
            return bottomNav.contains("belsatro://map/map-city");
        }, 15_000);
        // containsAll lets extra items through; the assertion message lists what was actually
        // found, which helps when an item is missing.
        assertTrue(bottomNav.toString(), bottomNav.containsAll(List.of("belsatro://feed/feed-news", "belsatro://contest/contest-photo",
                "belsatro://map/map-city", "belsatro://convention/convention-summer")));
        // The permission request comes some time after the screen shows. The test first waits for
        // any request and then checks that it asked for POST_NOTIFICATIONS alone.
        AppStart.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5_000);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The Programme tab shows the programme in the main frame.
        navigationItem(screen, "Programme").performClick();
        // The tab click swaps fragments asynchronously, so the test waits for the fragment to
        // appear. The assertion then repeats the check with the fragment list in its message.
        AppStart.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BelsatroConventionFragment), 10_000);
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(),
                activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BelsatroConventionFragment));
    }

    /** The navigation item (tab or menu entry) with that text, shown or not. */
    private static BelsatroNavigationView navigationItem(View screen, String text) {
        // Walks the whole tree and takes the first TextView under each BelsatroNavigationView, in
        // depth-first order, as its label. Visibility is not checked, so hidden menu entries match
        // too. The method returns null when nothing matches, which lets callers poll on it.
        List<BelsatroNavigationView> found = new ArrayList<>();
        AppStart.walk(screen, view -> {
            TextView label = view instanceof BelsatroNavigationView ? AppStart.find(view, TextView.class) : null;
            if (label != null && text.contentEquals(label.getText())) found.add((BelsatroNavigationView) view);
        });
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void internalUrlAndPushExtraOpenTheirArticleWhoseShareScreenClosesOnItsClosingPage() throws Exception {
        // A VIEW intent with an internal URL makes the splash queue two screens. The article is
        // picked out by its content type, so the order of the two intents does not matter.
        List<Intent> started = AppStart.start(AppStart.launchIntent("belsatro://article/article-welcome"));
        assertEquals(2, started.size());
        Intent article = started.stream().filter(i -> "article".equals(i.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE)))
                .findFirst().orElseThrow();
        // The key in the article intent is the last path segment of the URL.
        assertEquals("article-welcome", article.getStringExtra("intent_article_key"));

        // Builds the intent for the same URL the way a navigation item builds it. It must carry
        // the same content type as the deep link, which ties the two routes together.
        Intent same = OnBelsatroContentClick.internalUrl("belsatro://article/article-welcome")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        assertEquals(article.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE), same.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE));

        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, article).setup().get();
        // Waits for the title text anywhere on the screen, then checks that it sits inside the
        // article fragment's own view and not elsewhere in the activity.
        AppStart.idleUntil(() -> AppStart.shownTexts(activity.getWindow().getDecorView()).contains("Welcome to Belsatro Studio"), 15_000);
        Fragment content = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BelsatroArticleFragment).findFirst().orElse(null);
        assertNotNull(activity.getSupportFragmentManager().getFragments().toString(), content);
        assertTrue(AppStart.shownTexts(content.requireView()).contains("Welcome to Belsatro Studio"));

        // Its Share button opens the share screen, whose closing page (swiped to) closes it.
        List<View> share = new ArrayList<>();
        // Finds the shown Share label. The loop below climbs through its parents to the first
        // clickable view, because the label itself may not take the tap.
        AppStart.walk(activity.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.isShown() && "Share".contentEquals(((TextView) v).getText())) share.add(v);
        });
        View button = share.get(0);
        while (!button.isClickable()) button = (View) button.getParent();
        button.performClick();
        // The click queues the share screen on the application. That intent is taken off the queue
        // and built here, so the test can drive it.
        Intent shareIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BelsatroScreenActivity shareScreen = Robolectric.buildActivity(BelsatroScreenActivity.class, shareIntent).setup().get();
        // Waits until the share screen reports a closing page. The test then moves its pager to
        // position 0, which it expects to close the screen, and waits for the screen to finish.
        AppStart.idleUntil(shareScreen::isHasClosingPage, 10_000);
        AppStart.find(shareScreen.getWindow().getDecorView(), ViewPager2.class).setCurrentItem(0);
        AppStart.idleUntil(shareScreen::isFinishing, 5_000);
        assertTrue(shareScreen.isFinishing());

        // A push message's extra opens the same content.
        Intent push = AppStart.launchIntent(null).putExtra("internal_url", "belsatro://article/article-welcome");
        // The launcher intent with an internal_url extra works like a tapped push message. Among
        // the screens the splash starts, one must carry the same article key.
        assertTrue(AppStart.start(push).stream().anyMatch(i -> "article-welcome".equals(i.getStringExtra("intent_article_key"))));
    }

    @Test
    public void screenShowsItsDefaultNavigationItemsContent() throws Exception {
        // The start runs first even though its intents are not used. The screen below is then
        // opened directly by URL, as a menu item would open it.
        AppStart.start(AppStart.launchIntent(null));
        View screen = shownScreen("belsatro://screen/screen-more");
        // The About text comes from the screen's default navigation item. It shows only after that
        // item's content has loaded.
        AppStart.idleUntil(() -> AppStart.shownTexts(screen).contains("About Belsatro Studio"), 15_000);
        assertTrue(AppStart.shownTexts(screen).toString(), AppStart.shownTexts(screen).contains("About Belsatro Studio"));
    }

    /**
     * Builds and sets up a screen for the intent, then waits for a BelsatroUpdateFragment. If the
     * fragment never appears, orElseThrow fails the test with NoSuchElementException.
     */
    private static BelsatroUpdateFragment updatePrompt(Intent intent) throws Exception {
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        AppStart.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BelsatroUpdateFragment), 10_000);
        return (BelsatroUpdateFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BelsatroUpdateFragment).findFirst().orElseThrow();
    }

    @Test
    public void anUpdateInTheStoreOpensTheUpdatePromptOfTheAppsPolicy() throws Exception {
        // The update flag is static and so is shared across tests. It is set only around the start
        // and cleared in finally, even when start throws.
        StartApp.PlayStoreOnThisDevice.updateAvailable = true;
        List<Intent> started;
        try {
            started = AppStart.start(AppStart.launchIntent(null));
        } finally {
            StartApp.PlayStoreOnThisDevice.updateAvailable = false;
        }
        // When an update is available, the splash also queues an update screen; the test finds it
        // by its content type.
        Intent update = started.stream().filter(i -> "update".equals(i.getStringExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE)))
                .findFirst().orElseThrow();
        BelsatroUpdateFragment suggested = updatePrompt(update);
        // This policy shows a close button, and Back is allowed to finish the activity.
        assertTrue(suggested.closeButton.isShown());
        suggested.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(suggested.requireActivity().isFinishing());

        // A forced policy parsed with the app's Gson parser. Under it, Back must leave the
        // activity open, and the close button is hidden.
        BelsatroUpdatePolicy policy = BelsatroRealm.getGsonParser().fromJson("{\"policy\":\"forced\"}", BelsatroUpdatePolicy.class);
        BelsatroUpdateFragment forced = updatePrompt(new OnBelsatroContentClick().setData(policy).makeBelsatroContentIntent(RuntimeEnvironment.getApplication()));
        assertFalse(forced.closeButton.isShown());
        forced.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        assertFalse(forced.requireActivity().isFinishing());

        // The update button then starts a VIEW intent for this app's store page, built from the
        // package name.
        forced.requireView().findViewById(R.id.belsatro_update_fragment_update_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + RuntimeEnvironment.getApplication().getPackageName(), store.getDataString());
    }

    /**
     * Builds the screen for an internal URL and returns only its decor view; the activity itself
     * is reached through that view.
     */
    private static View shownScreen(String url) {
        Intent intent = OnBelsatroContentClick.internalUrl(url).makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    @Test
    public void profileScreenSignsInByCodeAndKeepsTheSavedGenderBirthYearAndHomeCity() throws Exception {
        AppStart.start(AppStart.launchIntent(null));
        View signIn = shownScreen("belsatro://studio/profile");
        // The code field shows only once the profile screen has loaded. The code is then typed in
        // and the code button signs in against the backend.
        AppStart.idleUntil(() -> signIn.findViewById(R.id.studio_sign_up_code_text).isShown(), 10_000);
        ((TextView) signIn.findViewById(R.id.studio_sign_up_code_text)).setText("246810");
        signIn.findViewById(R.id.studio_sign_up_code_button).performClick();
        TextView name = signIn.findViewById(R.id.studio_sign_up_name_text);
        // The server's name in the name field shows that sign-in has finished. settle then waits
        // until the shown texts stay the same for 20 polls, so the later clicks do not race the
        // screen's refresh.
        AppStart.idleUntil(() -> name.isShown() && name.getText().toString().equals("Demo User"), 10_000);
        AppStart.settle(signIn);
        assertEquals("user-demo", BelsatroSettings.user().getMyUserKey());

        Spinner gender = signIn.findViewById(R.id.studio_sign_up_gender_spinner);
        // Selects FEMALE by its position in the spinner's adapter, so the order of the gender list
        // does not matter.
        gender.setSelection(((ArrayAdapter<BelsatroGender>) gender.getAdapter()).getPosition(BelsatroGender.FEMALE));
        TextView birthYear = signIn.findViewById(R.id.studio_sign_up_birthday_button);
        birthYear.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May. Only the year reaches the button text,
        // for example "Born in 1990".
        picker.updateDate(1990, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> birthYear.getText().toString().equals("Born in 1990"), 5_000);
        List<BelsatroMyProfile> updates = new ArrayList<>();
        // The listener collects every profile update that BelsatroSettings.user() reports, in
        // order.
        BelsatroResultListener<BelsatroMyProfile> listener = updates::add;
        BelsatroSettings.user().onUserUpdate(listener);
        signIn.findViewById(R.id.studio_sign_up_save_button).performClick();
        AppStart.idleUntil(() -> updates.size() >= 2, 10_000); // the saved profile, then the server's answer

        // The home city: searched and picked on the city screen that the profile opens.
        signIn.findViewById(R.id.studio_sign_up_city_button).performClick();
        // The city button queues a separate city screen. It is built here from the application's
        // queue.
        Intent cityIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BelsatroScreenActivity city = Robolectric.buildActivity(BelsatroScreenActivity.class, cityIntent).setup().get();
        View citySearch = city.getWindow().getDecorView();
        // Types a prefix into the first EditText inside the CitySearchView. The poll below waits
        // for a shown result whose text starts with "Tampere,".
        AppStart.find(AppStart.find(citySearch, CitySearchView.class), EditText.class).setText("Tamp");
        List<View> found = new ArrayList<>();
        AppStart.idleUntil(() -> {
            AppStart.walk(citySearch, v -> {
                if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith("Tampere,")) found.add(v);
            });
            return !found.isEmpty();
        }, 10_000);
        found.get(0).performClick();
        // Picks the first match and confirms it with the popup's OK button.
        city.findViewById(R.id.popup_bottom_control_ok).performClick();
        // The city choice brings two more updates, for four in all.
        AppStart.idleUntil(() -> updates.size() >= 4, 10_000);
        // Removes the listener once the counting is done, so it stops collecting updates.
        BelsatroSettings.user().removeOnUserUpdateListener(listener);

        // Opens a fresh profile screen, so the asserted values come from what was saved and not
        // from the views edited above.
        View profile = shownScreen("belsatro://studio/profile");
        TextView reopened = profile.findViewById(R.id.studio_sign_up_birthday_button);
        AppStart.idleUntil(() -> reopened.isShown() && reopened.getText().toString().contains("1990"), 10_000);
        assertEquals("Born in 1990", reopened.getText().toString());
        assertEquals(BelsatroGender.FEMALE, ((Spinner) profile.findViewById(R.id.studio_sign_up_gender_spinner)).getSelectedItem());
        assertEquals("Tampere", ((TextView) profile.findViewById(R.id.studio_sign_up_city_button)).getText().toString());
    }

    @Test
    public void profileChipShowsSignInThenTheUsersNameAndOpensTheProfile() throws Exception {
        // The first queued screen is taken as the home screen, as the launcher test checks.
        Intent home = AppStart.start(AppStart.launchIntent(null)).get(0);
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, home).setup().get();
        // The chip is attached under android.R.id.content, so it is part of a shown window and can
        // refresh itself.
        BelsatroUserLoginAndProfileView chip = new BelsatroUserLoginAndProfileView(activity); // placed as a layout places it
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(chip);
        // Before any sign-in, the chip shows "Sign in".
        AppStart.idleUntil(() -> chip.nameText.getText().toString().equals("Sign in"), 10_000);
        assertEquals("Sign in", chip.nameText.getText().toString());

        // Signs in through a backend request instead of the UI. run returns whether it succeeded,
        // and the chip must pick up the user's name by itself.
        assertTrue(BackendTestSupport.run(new ProviderCodeRegistrationRequest(BackendTestSupport.PROVIDER, "246810")));
        AppStart.idleUntil(() -> chip.nameText.getText().toString().equals("Demo User"), 10_000);
        assertEquals("Demo User", chip.nameText.getText().toString());
        // The chip click queues the profile screen. The extras are compared as strings, because
        // Bundle has no value equality.
        chip.performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent expected = OnBelsatroContentClick.internalUrl("belsatro://studio/profile").makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        assertEquals(expected.getExtras().toString(), profile.getExtras().toString());
    }

    @Test
    public void aScreenTheServerDoesNotHaveShowsTheErrorPopup() throws Exception {
        AppStart.start(AppStart.launchIntent(null));
        // Asks for a screen key that the backend does not serve.
        Intent missing = OnBelsatroContentClick.internalUrl("belsatro://screen/screen-missing").makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, missing).setup().get();
        // In that case the screen shows a BelsatroPopupFragment instead of content; the test waits
        // up to ten seconds for it.
        AppStart.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BelsatroPopupFragment), 10_000);
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(),
                activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BelsatroPopupFragment));
    }

    @Test
    public void aScreenItemOfTheMenuBecomesTheNextLaunchsStartScreen() throws Exception {
        Intent home = AppStart.start(AppStart.launchIntent(null)).get(0);
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, home).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The test polls until the About entry exists. navigationItem returns null until the menu
        // has loaded.
        AppStart.idleUntil(() -> navigationItem(screen, "About") != null, 15_000);
        try {
            // About is a screen item. Clicking it finishes this activity, and the next launch must
            // then open screen-more as its start screen.
            navigationItem(screen, "About").performClick();
            AppStart.idleUntil(activity::isFinishing, 5_000);
            assertTrue(activity.isFinishing());
            assertEquals("screen-more", AppStart.start(AppStart.launchIntent(null)).get(0).getStringExtra(BelsatroIntentKeys.SCREEN_KEY));
        } finally {
            // Clears the alternate start screen in finally, so it does not carry over when an
            // assertion fails.
            BelsatroSettings.start().setAltStartingScreen(null);
        }
    }

    @Test
    public void aNewInstallIsAskedForConsentAndTheYesIsStored() throws Exception {
        // A new install: no consent given yet.
        BelsatroRealmHelper.transaction(realm -> realm.where(BelsatroUserConsentData.class).findAll().deleteAllFromRealm()).runTransactionSync();
        // With no consent stored, the splash opens the consent screen. AppStart.start taps its yes
        // button and passes the result back to the splash.
        AppStart.start(AppStart.launchIntent(null));
        // Reads the privacy consent record. It maps a missing record to null, so the assertion
        // below tells a missing record apart from a refusal.
        Boolean given = BelsatroRealmHelper.read(realm -> {
            BelsatroUserConsentData consent = realm.where(BelsatroUserConsentData.class).equalTo("consentKey", "consent-privacy").findFirst();
            return consent != null ? consent.isConsent() : null;
        }).runTransactionSync();
        assertEquals(Boolean.TRUE, given);
    }
}
