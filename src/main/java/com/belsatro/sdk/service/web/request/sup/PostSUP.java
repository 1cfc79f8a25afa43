/*
 * Builds an authenticated POST that sends an article JSON object, and optionally a push message,
 * to the api_post_sup endpoint formatted with the given key. The current user key is added as the
 * "u" query parameter. All inputs are fixed at construction, so setupRequest only assembles them
 * into the body, and the success and error callbacks do nothing with the reply.
 */
package com.belsatro.sdk.service.web.request.sup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;

import com.google.gson.stream.JsonReader;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostSUP extends BaseBelsatroRequest<JsonReader, Response> {

    private final String supKey;
    private final JsonObject articleJson;
    private final boolean push;
    private final String pushDescription;
    private final String pushImage;

    public PostSUP(String supKey, JsonObject articleJson, boolean push, String pushDescription, String pushImage) {
        super("PostSUP", new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.supKey = supKey;
        this.articleJson = articleJson;
        this.push = push;
        this.pushDescription = pushDescription;
        this.pushImage = pushImage;
        // Every instance uses the same request name "PostSUP", whatever its key, so a
        // skip-if-ongoing check keyed on that name treats all of them as one request.
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void handleErrorResult(int statusCode, Response response) {

    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader response) {
        // Keep empty
    }

    @Override
    public void setupRequest(Request.Builder builder) {

        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String apiUrl = BelsatroUtil.api().makeApiUrl(
                BelsatroSettings.getString(R.string.api_post_sup, supKey),
                params);

        builder.addHeader("Content-Type", "application/json");
        JsonObject payload = new JsonObject();
        payload.add("article", articleJson);

        // topic_push is present only when push is true, so is_push is always written as true. With
        // push false the body is just {"article": ...}, and pushDescription and pushImage are not
        // sent.
        if (push) {
            JsonObject topicPush = new JsonObject();
            JsonObject message = new JsonObject();
            message.addProperty("is_push", push);
            message.addProperty("body", pushDescription);
            message.addProperty("image", pushImage);
            topicPush.add("message", message);

            payload.add("topic_push", topicPush);
        }

        d("Payload:\n%s", payload.toString());

        RequestBody reqBody = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);
        builder.url(apiUrl)
                .post(reqBody);
    }
}
