/*
 * Runs purchases in the shops under Robolectric. TestPayments answers each billing flow as paid,
 * pending or unpaid, and tearDown resets it to unpaid; each test starts a backend and logs in a
 * new anonymous user. The helpers open screens by intent or internal URL, wait for a view to
 * become tappable, pick a vote package by its row text, press OK until a purchase runs, read the
 * latest toast and buy the premium subscription. The fixed screen qualifiers give every test the
 * same window size.
 */
package com.belsatro.sdk.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPayments;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.purchase.multi.ShopPackageAdapter;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.studio.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** Buying in the shops, on the Play Billing stand-in (unpaid unless a test pays) and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class ShopTest {

    /**
     * The vote shop's URL carries the contest and participant keys, so votes bought from it go to
     * participant p-photo-1 of contest-photo.
     */
    private static final String VOTE_SHOP = "belsatro://shop/shop-votes?intent_contest_key=contest-photo&intent_participant_key=p-photo-1";
    private static final String PREMIUM = "belsatro://shop/shop-premium";

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        BackendTestSupport.loginAnonymous();
        // A new user: the next purchase checks ask the server (as a sign-in makes them do).
        BelsatroSDK.shop().resetShopPurchaseCheck();
    }

    @After
    public void tearDown() {
        // Puts billing back to unpaid, so a paid or pending answer does not leak into the next
        // test.
        TestPayments.unpaid();
    }

    private static ActivityController<BelsatroScreenActivity> open(Intent intent) {
        return Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
    }

    private static ActivityController<BelsatroScreenActivity> open(String url) {
        return open(OnBelsatroContentClick.internalUrl(url).makeBelsatroContentIntent(RuntimeEnvironment.getApplication()));
    }

    /** Waits for the view with the id to show, enabled and with its click listener, and taps it. */
    private static void tap(BelsatroScreenActivity activity, int id) throws Exception {
        // A view counts as tappable only when it is shown, enabled and has a click listener; the
        // wait gives up after 15 seconds.
        AppStart.idleUntil(() -> {
            View view = activity.findViewById(id);
            return view != null && view.isShown() && view.isEnabled() && view.hasOnClickListeners();
        }, 15_000);
        View view = activity.findViewById(id);
        // Checked again after the wait; on failure, the message lists every shown text on the
        // screen.
        assertTrue(AppStart.shownTexts(activity.getWindow().getDecorView()).toString(),
                view != null && view.isShown() && view.isEnabled() && view.hasOnClickListeners());
        view.performClick();
    }

    /** Taps the package row of the vote shop that shows the text; returns the shop's package adapter. */
    private static ShopPackageAdapter choosePackage(BelsatroScreenActivity shop, String text) throws Exception {
        // A one-element array lets the lambda hand the matching row out, since a lambda can only
        // capture effectively final locals; if several rows match, the last one wins.
        View[] row = new View[1];
        AppStart.idleUntil(() -> {
            RecyclerView list = shop.findViewById(R.id.belsatro_purchase_recycler);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (AppStart.shownTexts(list.getChildAt(i)).contains(text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }, 15_000);
        // The click goes to the row's click layout rather than to the row itself.
        row[0].findViewById(R.id.belsatro_purchase_row_click_layout).performClick();
        return (ShopPackageAdapter) ((RecyclerView) shop.findViewById(R.id.belsatro_purchase_recycler)).getAdapter();
    }

    /** Taps OK until the purchase starts (OK turns off); OK does nothing until the participant has loaded. */
    private static View buy(BelsatroScreenActivity shop) throws Exception {
        View ok = shop.findViewById(R.id.belsatro_purchase_button);
        AppStart.idleUntil(() -> {
            // Clicks only while OK is enabled, and stops when OK turns off, which marks the
            // purchase as started.
            if (ok.isEnabled()) ok.performClick();
            return !ok.isEnabled();
        }, 10_000);
        assertFalse("the purchase runs", ok.isEnabled());
        return ok;
    }

    /** The text of the last toast, or of the text views of its own view. */
    private static String lastToast() {
        // Returns the plain toast text when there is one, and null when no toast was shown; only a
        // toast with its own view and no plain text is walked.
        if (ShadowToast.getLatestToast() == null || ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        StringBuilder text = new StringBuilder();
        AppStart.walk(ShadowToast.getLatestToast().getView(), view -> {
            if (view instanceof TextView) text.append(((TextView) view).getText());
        });
        return text.toString();
    }

    /** Buys the monthly premium subscription (paid) and waits for its screen to go on after the purchase. */
    private static BelsatroScreenActivity subscribe() throws Exception {
        TestPayments.paid();
        BelsatroScreenActivity shop = open(PREMIUM).get();
        tap(shop, R.id.belsatro_tier_subscription_item_button);
        // The subscribe button disappearing means the screen has gone on past the purchase.
        AppStart.idleUntil(() -> shop.findViewById(R.id.belsatro_tier_subscription_item_button) == null, 15_000);
        return shop;
    }

    @Test
    public void choosingAVotePackageAndOkStartsTheBillingFlowWhichAnswersUnpaid() throws Exception {
        BelsatroScreenActivity shop = open(VOTE_SHOP).get();
        ShopPackageAdapter packages = choosePackage(shop, "5 votes");
        // Exactly one package is selected, keyed "pack-votes-5".
        assertEquals(List.of("pack-votes-5"), packages.getSelected().stream().map(p -> p.getKey()).collect(Collectors.toList()));

        View ok = buy(shop);
        // The unpaid answer ends the flow and OK turns back on.
        AppStart.idleUntil(ok::isEnabled, 10_000);
        assertTrue("unpaid: the shop stays for another choice", ok.isEnabled() && !shop.isFinishing());
    }

    @Test
    public void paidVotesRaiseTheParticipantsStarVotesAndAreToldOnReturn() throws Exception {
        TestPayments.paid();
        ActivityController<BelsatroScreenActivity> participant = open("belsatro://participant/p-photo-1?intent_contest_key=contest-photo");
        tap(participant.get(), R.id.belsatro_vote_bottom_fragment_buy_more_button);
        // The buy-more tap only records the shop intent, because Robolectric does not launch
        // started activities; it is opened by hand below.
        Intent shopIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The participant screen is paused and stopped as when leaving it for the shop; restart
        // and resume later bring it back, and the toast is expected then.
        participant.pause().stop();

        BelsatroScreenActivity shop = open(shopIntent).get();
        choosePackage(shop, "5 votes");
        buy(shop);
        AppStart.idleUntil(shop::isFinishing, 15_000);
        assertTrue("bought", shop.isFinishing());

        participant.restart().resume();
        AppStart.idleUntil(() -> lastToast() != null, 5_000);
        // The toast must mention both "Sunrise" and the 5 bought votes; on failure, the toast text
        // is the message.
        assertTrue(lastToast(), lastToast().contains("Sunrise") && lastToast().contains("5"));
    }

    @Test
    public void aPendingVotePurchaseShowsInTheContestHeaderAndItsList() throws Exception {
        // A pending answer still closes the shop, but the votes stay pending.
        TestPayments.pending();
        BelsatroScreenActivity shop = open(VOTE_SHOP).get();
        choosePackage(shop, "20 votes");
        buy(shop);
        AppStart.idleUntil(shop::isFinishing, 15_000);

        BelsatroScreenActivity contest = open("belsatro://contest/contest-photo").get();
        tap(contest, R.id.gig_header_pending_votes_button);
        // The header button starts another activity, which is opened by hand from its recorded
        // intent.
        View list = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get().getWindow().getDecorView();
        // Each pending purchase is listed as its package key followed by ": pending".
        AppStart.idleUntil(() -> AppStart.shownTexts(list).contains("pack-votes-20: pending"), 10_000);
        assertTrue(AppStart.shownTexts(list).toString(), AppStart.shownTexts(list).contains("pack-votes-20: pending"));
    }

    @Test
    public void aBoughtSingleItemOpensItsAfterPurchaseContent() throws Exception {
        TestPayments.paid();
        BelsatroScreenActivity shop = open("belsatro://shop/shop-supporter").get();
        // Waits for the price label before tapping, so the product has loaded and the button has
        // something to buy.
        AppStart.idleUntil(() -> AppStart.shownTexts(shop.getWindow().getDecorView()).contains("Buy\n1.99 €"), 15_000);
        tap(shop, R.id.belsatro_purchase_single_item_button);
        View root = shop.getWindow().getDecorView();
        AppStart.idleUntil(() -> AppStart.shownTexts(root).contains("Welcome to Belsatro Studio"), 15_000);
        // The content after the purchase is shown, and the purchase toast is read after it.
        assertEquals("Purchase completed", lastToast());
        assertTrue(AppStart.shownTexts(root).toString(), AppStart.shownTexts(root).contains("Welcome to Belsatro Studio"));
    }

    @Test
    public void aSubscriptionGivesAccessAndGoesOnAfterThePurchase() throws Exception {
        BelsatroScreenActivity shop = subscribe();
        assertEquals("Purchase completed", lastToast());
        assertTrue(shop.findViewById(R.id.belsatro_tier_subscription_item_button) == null);
    }

    @Test
    public void theManageLinkShowsTheManageViewOfAnActiveSubscription() throws Exception {
        subscribe();
        // The manage_subscription=true parameter asks the premium shop for its management view
        // instead of the offer.
        BelsatroScreenActivity manage = open(PREMIUM + "?manage_subscription=true").get();
        AppStart.idleUntil(() -> manage.findViewById(R.id.belsatro_manage_subscription_fragment_renew_button) != null, 15_000);
        assertTrue(manage.getSupportFragmentManager().getFragments().toString(),
                manage.findViewById(R.id.belsatro_manage_subscription_fragment_renew_button) != null);
    }

    @Test
    public void aSubscriptionThatPlayReportsIsRestoredForANewUser() throws Exception {
        subscribe();
        // A new anonymous user and a reset purchase check mean access can come back only through
        // the restore button, from the purchase that billing still reports.
        BackendTestSupport.loginAnonymous();
        BelsatroSDK.shop().resetShopPurchaseCheck();
        BelsatroScreenActivity shop = open(PREMIUM).get();
        tap(shop, R.id.belsatro_subscription_fragment_restore_purchase_button);
        // The restore button disappearing means access was granted and the screen went on.
        AppStart.idleUntil(() -> shop.findViewById(R.id.belsatro_subscription_fragment_restore_purchase_button) == null, 15_000);
        assertTrue("access again: the screen went on", shop.findViewById(R.id.belsatro_subscription_fragment_restore_purchase_button) == null);
    }
}
