/*
 * Drives the campaign screen as freshly logged-in anonymous users. Claiming a code shows it, and
 * the same code appears on a later visit. An unknown campaign closes with the generic error toast,
 * and a claim when no code is left shows the no-codes error. setUp starts the backend, then the
 * app, then logs in, in that order.
 */
package com.belsatro.sdk.activity.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.studio.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** A campaign's personal code, claimed by a new anonymous user. */
@RunWith(RobolectricTestRunner.class)
public class CampaignCodeTest {

    @Before
    public void startAsANewUser() throws Exception {
        BackendTestSupport.start();
        AppStart.start(AppStart.launchIntent(null));
        BackendTestSupport.loginAnonymous();
    }

    private static String shownCode(Activity campaign) {
        TextView code = campaign.findViewById(R.id.belsatro_campaign_my_code_text);
        // An empty string stands for "no code yet", whether the view is missing or hidden, so the
        // waits can poll for a non-empty result.
        return code != null && code.isShown() ? code.getText().toString() : "";
    }

    @Test
    public void aClaimedCodeShowsAndStaysTheUsers() throws Exception {
        Activity first = AppStart.open("belsatro://campaign/campaign-spring");
        AppStart.tapText(first, "Get code");
        AppStart.idleUntil(() -> !shownCode(first).isEmpty(), 10_000);
        String code = shownCode(first);
        // The code must be SPRING- followed by four digits, for example SPRING-0042. The code
        // itself is passed as the message, so a failure shows what was received.
        assertTrue(code, code.matches("SPRING-\\d{4}"));

        Activity again = AppStart.open("belsatro://campaign/campaign-spring");
        AppStart.idleUntil(() -> !shownCode(again).isEmpty(), 10_000);
        // Reopening the campaign must show the same code, not make a new claim.
        assertEquals(code, shownCode(again));
    }

    @Test
    public void aCampaignTheServerDoesNotHaveClosesWithAnError() throws Exception {
        Activity campaign = AppStart.open("belsatro://campaign/no-such-campaign");
        AppStart.idleUntil(campaign::isFinishing, 10_000);
        assertTrue(campaign.isFinishing());
        assertEquals(campaign.getString(R.string.belsatro_generic_error), ShadowToast.getTextOfLatestToast());
    }

    /** A second user's claim of a campaign whose only code is taken shows the error without the claim button. */
    @Test
    public void aClaimWithNoCodeLeftKeepsTheClaimButtonHidden() throws Exception {
        AtomicReference<BelsatroCampaignData> taken = new AtomicReference<>();
        // The first user claims through the campaign module directly, without the screen. The
        // loginAnonymous call below then switches to a second user, who finds the code taken.
        BelsatroSettings.config().getCampaignModule().claimCode("campaign-members", taken::set);
        AppStart.idleUntil(() -> taken.get() != null, 10_000);
        BackendTestSupport.loginAnonymous();

        Activity campaign = AppStart.open("belsatro://campaign/campaign-members");
        AppStart.tapText(campaign, "Get code");
        AppStart.shows(campaign, campaign.getString(R.string.belsatro_campaign_error_no_codes_available));
        assertFalse(campaign.findViewById(R.id.belsatro_campaign_button).isShown());
    }
}
