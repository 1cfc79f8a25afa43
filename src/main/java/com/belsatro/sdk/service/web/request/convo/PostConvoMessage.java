/*
 * Sends one message to channelKey as an authenticated POST with the JSON body {"message": ...} and
 * the user key as query parameter "u". The response object is walked field by field: the shared
 * Gson parser reads the "messages" array and every other field is skipped. The parsed messages are
 * upserted in one transaction. Messages already stored for the channel are left as they are, so
 * the call adds to the conversation rather than replacing it.
 */
package com.belsatro.sdk.service.web.request.convo;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the user's message to a convo channel. The server answers with the channel's new
 * messages, {"messages": [...]}: the user's message and the bot's reply (actor_type "user" /
 * "bot", each with channel_key and created), which are stored.
 */
public class PostConvoMessage extends BaseBelsatroRequest<JsonReader, Response> {

    private final String message;
    private final String channelKey;

    /**
     * Note the argument order: message first, then channelKey.
     */
    public PostConvoMessage(String message, String channelKey) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.message = message;
        this.channelKey = channelKey;
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_post_convo_message, channelKey), params);

        JsonObject payload = new JsonObject();
        payload.addProperty("message", message);

        builder.url(url).post(RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON));
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        List<ConvoMessageData> messages = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("messages".equals(name)) {
                    messages = BelsatroRealm.getGsonParser().fromJson(reader, new TypeToken<List<ConvoMessageData>>() {
                    }.getType());
                } else {
                    d("Skipping[%s]", name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // A malformed body becomes an unchecked exception naming the channel, before anything
            // is written.
            throw new IllegalStateException("Unable to read messages of channel " + channelKey, e);
        }

        final List<ConvoMessageData> fetched = messages;
        // A response without a "messages" field writes nothing, unlike FetchMyConvoChannels, which
        // clears its stored list in that case.
        if (fetched == null) return;
        BelsatroRealmHelper.transaction(realm -> {
            for (ConvoMessageData data : fetched) {
                // copyToRealmOrUpdate overwrites a message already stored under the same primary
                // key, so a repeated answer updates rather than duplicates. Null entries are
                // skipped.
                if (data != null) realm.copyToRealmOrUpdate(data);
            }
        }).runTransactionSync();
    }
}
