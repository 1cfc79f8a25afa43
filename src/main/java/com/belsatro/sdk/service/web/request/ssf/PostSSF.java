/*
 * Sends one authenticated POST to the URL from BelsatroSettings.config().getSSF(), with a JSON
 * body holding the SDK app key and the fixed event name "app_open". Both result callbacks are
 * empty, so nothing from the reply is read or stored.
 */
package com.belsatro.sdk.service.web.request.ssf;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.google.gson.JsonObject;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostSSF extends BaseBelsatroRequest<JsonReader, Response> {

    public PostSSF() {
        super("PostSSF", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {

    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {

    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String ssfUrl = BelsatroSettings.config().getSSF();

        JsonObject payload = new JsonObject();
        payload.addProperty("app_key", BelsatroSDK.getAppKey());
        payload.addProperty("event_name", "app_open");

        d("SSF Payload:\n%s", payload.toString());

        // The string that was just logged is the one sent, typed with OkCommand.MEDIA_TYPE_JSON.
        RequestBody reqBody = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        builder
                .url(ssfUrl)
                .post(reqBody);
    }
}
