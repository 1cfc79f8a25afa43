/*
 * Checks a campaign that the client tracks itself. Once its offer is claimed, the claim button
 * hides and the code area with a countdown shows, and a screen opened afterwards keeps that state.
 * open() builds the screen from a local-campaign internal URL and waits until it is ready. The
 * test starts the backend and the app itself.
 */
package com.belsatro.sdk.activity.campaign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.studio.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalCampaignTest {

    private static ActivityController<BelsatroScreenActivity> open() throws Exception {
        // timeout=3600000 is in milliseconds, which is one hour. A countdown read a few seconds
        // after the claim therefore shows 59:ss, as asserted later.
        ActivityController<BelsatroScreenActivity> offer = Robolectric.buildActivity(BelsatroScreenActivity.class, OnBelsatroContentClick
                .internalUrl("belsatro://local-campaign/local-coffee?timeout=3600000&article_key=article-coffee-offer")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication())).setup();
        AppStart.idleUntil(() -> offer.get().findViewById(R.id.belsatro_campaign_button) != null, 10_000);
        // The condition never holds, so this just lets the screen run for 1 s before the caller
        // inspects it.
        AppStart.idleUntil(() -> false, 1_000);
        return offer;
    }

    @Test
    public void aClaimedOfferShowsItsCountdownAndNoClaimButton() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        ActivityController<BelsatroScreenActivity> first = open();
        View offer = first.get().getWindow().getDecorView();
        View claim = offer.findViewById(R.id.belsatro_campaign_button);
        assertTrue(claim.isShown());
        assertFalse(offer.findViewById(R.id.belsatro_campaign_my_codes_layout).isShown());

        claim.performClick();
        // This is checked right after the click with no wait, so the claim must update the views
        // at once.
        assertFalse(claim.isShown());
        assertTrue(offer.findViewById(R.id.belsatro_campaign_my_codes_layout).isShown());

        first.pause().stop(); // the countdown stops refreshing while its screen is paused
        ActivityController<BelsatroScreenActivity> second = open();
        View again = second.get().getWindow().getDecorView();
        assertFalse(again.findViewById(R.id.belsatro_campaign_button).isShown());
        assertTrue(again.findViewById(R.id.belsatro_campaign_my_codes_layout).isShown());
        String countdown = ((TextView) again.findViewById(R.id.belsatro_campaign_my_code_text)).getText().toString();
        assertTrue(countdown, countdown.matches("59:\\d\\d"));
        assertTrue(((TextView) again.findViewById(R.id.belsatro_campaign_my_code_error_text)).getText().length() > 0);
        second.pause().stop();
    }
}
