package com.belsatro.studio.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.belsatro.sdk.db.realm.BackendTestSupport;
import com.belsatro.sdk.db.realm.RealmTestSupport;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.campaign.BelsatroCampaignModule;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BelsatroStudioCampaignModuleTest {

    @Test
    public void aClaimedCodeStaysTheUsersAndAnUnknownCampaignGivesNull() throws Exception {
        BackendTestSupport.start();
        BackendTestSupport.loginAnonymous();
        BelsatroCampaignModule module = BelsatroSettings.config().getCampaignModule();
        List<BelsatroCampaignData> results = new ArrayList<>();

        module.getCampaign("campaign-spring", results::add);
        RealmTestSupport.idleUntil(() -> results.size() == 1);
        assertEquals("", results.get(0).getMyCode());
        assertFalse(results.get(0).isAuthRequired());

        module.claimCode("campaign-spring", results::add);
        RealmTestSupport.idleUntil(() -> results.size() == 2);
        String code = results.get(1).getMyCode();
        assertEquals(11, code.length());
        module.claimCode("campaign-spring", results::add);
        RealmTestSupport.idleUntil(() -> results.size() == 3);
        assertEquals(code, results.get(2).getMyCode());

        module.getCampaign("no-such-campaign", results::add);
        RealmTestSupport.idleUntil(() -> results.size() == 4);
        assertNull(results.get(3));
    }
}
