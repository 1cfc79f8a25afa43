package com.belsatro.sdk.util.engine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void internalUrlsCarryThePathKeysAndQueryParametersToTheContent() {
        // contest/<key>/participant/<key> sets both the contest key and the participant key.
        Bundle participant = BelsatroUtil.link("belsatro://contest/contest-photo/participant/p-photo-1").updateDataFromUrl(new Bundle());
        assertEquals("contest-photo", participant.getString("intent_contest_key"));
        assertEquals("p-photo-1", participant.getString("intent_participant_key"));
        // A link with only the contest segment still gives the contest key.
        assertEquals("contest-photo", BelsatroUtil.link("belsatro://contest/contest-photo").updateDataFromUrl(new Bundle()).getString("intent_contest_key"));

        // Here the first path segment becomes the content type, the second the content key, and
        // the query parameter is copied as an extra under its own name.
        Intent shop = OnBelsatroContentClick.internalUrl("belsatro://shop/shop-votes?intent_contest_key=contest-photo")
                .makeBelsatroContentIntent(RuntimeEnvironment.getApplication());
        assertEquals("shop", shop.getStringExtra("intent_belsatro_content_type"));
        assertEquals("shop-votes", shop.getStringExtra("intent_belsatro_key"));
        assertEquals("contest-photo", shop.getStringExtra("intent_contest_key"));
    }

    @Test
    public void aContestLinkWithoutAKeyIsReadAsAContest() {
        // A bare contest link and one with a trailing slash are both read as the contest type.
        for (String url : new String[]{"belsatro://contest", "belsatro://contest/"}) {
            assertEquals(url, "contest", BelsatroUtil.link(url).updateDataFromUrl(new Bundle()).getString("intent_belsatro_content_type"));
        }
    }
}
