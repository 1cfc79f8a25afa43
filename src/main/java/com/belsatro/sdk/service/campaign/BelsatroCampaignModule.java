package com.belsatro.sdk.service.campaign;

import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.util.BelsatroResultListener;

/**
 * Loads campaigns and hands out their codes. The app sets an implementation with
 * BelsatroSettings.config().setCampaignModule(...); without one, campaign screens close.
 */
public interface BelsatroCampaignModule {

    /**
     * Loads the campaign; the listener gets null when it could not be loaded.
     */
    void getCampaign(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener);

    /**
     * Claims a code of the campaign for the user; the listener gets the campaign with the user's
     * code (an empty code when none is left), or null when the claim failed (e.g. not logged in).
     */
    void claimCode(String campaignKey, BelsatroResultListener<BelsatroCampaignData> listener);
}
