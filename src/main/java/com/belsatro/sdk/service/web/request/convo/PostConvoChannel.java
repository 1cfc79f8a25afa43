package com.belsatro.sdk.service.web.request.convo;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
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

/**
 * Opens a new channel in a convo, titled with the user's first message (the message itself is
 * posted afterwards with PostConvoMessage). The server answers with the channel, which is stored.
 */
public class PostConvoChannel extends BaseBelsatroRequest<JsonReader, Response> {

    private final String convoKey;
    private final String message;

    private String channelKey;

    public PostConvoChannel(String convoKey, String message) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.convoKey = convoKey;
        this.message = message;
        setAuthEnabled(true);
    }

    /**
     * The new channel's key; null until the request has succeeded.
     */
    public String getChannelKey() {
        return channelKey;
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_convo_channel, convoKey), params);

        JsonObject payload = new JsonObject();
        payload.addProperty("title", message);

        builder.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        ConvoChannelData channel = reader != null ? BelsatroRealm.getGsonParser().fromJson(reader, ConvoChannelData.class) : null;
        // Without a key the new channel cannot be used: the request fails.
        if (channel == null || channel.getKey() == null) {
            throw new IllegalStateException("No channel in the response");
        }
        channelKey = channel.getKey();

        BelsatroRealmHelper.transaction(realm -> {
            realm.copyToRealmOrUpdate(channel);
        }).runTransactionSync();
    }
}
