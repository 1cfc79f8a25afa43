package com.belsatro.sdk.service.web.request.link;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Looks up server data for a link and keeps only its deep link url; the rest of the response is
 * ignored.
 */
public class FetchLinkData extends BaseBelsatroRequest<JSONObject, Response> {

    private final String PRAMS_PLATFORM = "p";
    private final String PRAMS_LINK = "l";
    
    private final String link;

    private String deepLinkUrl = null;

    /**
     * Try to get the data from this link.
     * The response output can contain deep link url to process.
     * @param link to request
     */
    public FetchLinkData(String link) {
        super(RequestNameBuilder.buildName("FetchLinkData[", link, "]"), new OkJsonObjectHandler(), new OkSimpleResponseHandler());
        this.link = link;

        // The lookup is sent with auth turned off.
        setAuthEnabled(false);
    }

    /**
     * Deep linkUrl which can be used to process.
     * @return deeplink as string. Null if not provided or not found.
     */
    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    /**
     * Errors are ignored, so deepLinkUrl stays null after a failed lookup.
     */
    @Override
    public void handleErrorResult(int responseCode, Response response) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {

        // The link goes into both the resource path and the query parameters.
        Map<String, String> params = new HashMap<>();
        params.put(PRAMS_PLATFORM, "a");
        params.put(PRAMS_LINK, link);

        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_link_platform_data, link), params);
        builder.url(url).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JSONObject responseObject) {

        // optString gives an empty string when "deep_link" is missing.
        String deepLink = responseObject.optString("deep_link");

        // An empty or missing deep link leaves deepLinkUrl null, so callers get null, never "".
        if (!CTextUtils.isEmpty(deepLink)) {
            this.deepLinkUrl = deepLink;
        }
    }
}
