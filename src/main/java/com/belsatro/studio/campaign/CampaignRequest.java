package com.belsatro.studio.campaign;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.campaign.BelsatroCampaignData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.studio.R;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One campaign from the backend, as the logged-in user sees it (with the user's code, if any):
 * GET api_get_campaign, or with claim POST api_claim_campaign, which gives the user a code
 * first. The answer is a campaign JSON object; {@link #getCampaign()} holds it after a success.
 * Sent with the user's auth headers.
 */
public class CampaignRequest extends BaseBelsatroRequest<JsonReader, Response> {

    private final String campaignKey;
    private final boolean claim;

    @Nullable
    private volatile BelsatroCampaignData campaign;

    /**
     * @param claim true to claim a code of the campaign, false to load the campaign
     */
    public CampaignRequest(@NonNull String campaignKey, boolean claim) {
        super(RequestNameBuilder.build(claim ? "ClaimCampaign[" : "FetchCampaign[", campaignKey, "]"),
                new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.campaignKey = campaignKey;
        this.claim = claim;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        final String path = BelsatroSettings.getString(claim ? R.string.api_claim_campaign : R.string.api_get_campaign, campaignKey);
        builder.url(BelsatroUtil.api().makeApiUrl(path));
        if (claim) {
            builder.post(RequestBody.create("{}", OkCommand.MEDIA_TYPE_JSON));
        } else {
            builder.get();
        }
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader result) {
        if (result == null) return;
        campaign = BelsatroRealm.getGsonParser().fromJson(result, BelsatroCampaignData.class);
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
        w("Campaign[%s] %s failed: %s", campaignKey, claim ? "claim" : "load", statusCode);
    }

    /**
     * The campaign of the answer, or null before a success or when the answer held none.
     */
    @Nullable
    public BelsatroCampaignData getCampaign() {
        return campaign;
    }
}
