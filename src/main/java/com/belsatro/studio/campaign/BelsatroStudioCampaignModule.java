package com.belsatro.studio.campaign;

import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.campaign.BelsatroCampaignModule;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;

/**
 * Campaigns from the Belsatro backend ({@link CampaignRequest}). The listener is called on the UI
 * thread with the campaign, or with null when the request failed (no answer, an unknown
 * campaign, a claim without login) or the key is empty.
 */
public class BelsatroStudioCampaignModule implements BelsatroCampaignModule {

    @Override
    public void getCampaign(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener) {
        run(campaignKey, false, listener);
    }

    @Override
    public void claimCode(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener) {
        run(campaignKey, true, listener);
    }

    private void run(String campaignKey, boolean claim, BelsatroResultListener<BelsatroCampaignData> listener) {
        if (CTextUtils.isEmpty(campaignKey)) {
            listener.onResult(null);
            return;
        }
        final CampaignRequest request = new CampaignRequest(campaignKey, claim);
        request.setOnAfterRequestListener(success ->
                listener.onResult(Boolean.TRUE.equals(success) ? request.getCampaign() : null));
        request.runRequest();
    }
}
