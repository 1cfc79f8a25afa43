/*
 * Fetches the channel list for convoKey with an authenticated GET, sending the user key as query
 * parameter "u". handleSuccessResult walks the top-level JSON object by hand: the shared Gson
 * parser reads the "channels" array and any other field is skipped. It then swaps the convo's
 * stored channels for the fetched ones in one transaction. Errors are ignored, which leaves the
 * stored channels untouched.
 */
package com.belsatro.sdk.service.web.request.convo;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convo.ConvoChannelData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the user's channels of a convo, {"channels": [...]}, each with its convo_key. They
 * replace the convo's stored channels.
 */
public class FetchMyConvoChannels extends BaseBelsatroRequest<JsonReader, Response> {

    private final String convoKey;

    public FetchMyConvoChannels(String convoKey) {
        // The name includes convoKey, so fetches for two convos carry different names.
        super(RequestNameBuilder.build("FetchMyConvoChannels[", convoKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.convoKey = convoKey;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_my_convo_channels, convoKey), params);
        builder.url(url).get();
    }

    @Override
    public void handleErrorResult(int statusCode, @Nullable Response error) {
    }

    @Override
    public void handleSuccessResult(int statusCode, @Nullable JsonReader reader) {
        if (reader == null) return;

        List<ConvoChannelData> channels = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("channels".equals(name)) {
                    channels = BelsatroRealm.getGsonParser().fromJson(reader, new TypeToken<List<ConvoChannelData>>() {
                    }.getType());
                } else {
                    d("Skipping[%s]", name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // A malformed body surfaces as an unchecked exception carrying the convo key, and
            // nothing in the database is changed.
            throw new IllegalStateException("Unable to read channels of convo " + convoKey, e);
        }

        final List<ConvoChannelData> fetched = channels;
        BelsatroRealmHelper.transaction(realm -> {
            // Every stored channel of the convo is deleted first, then the fetched ones are
            // written, so stored A, B, C and fetched B, D leave B and D. A body without "channels"
            // leaves fetched null and so clears the convo's channels. A null reader returns
            // earlier and keeps them.
            realm.where(ConvoChannelData.class).equalTo("convoKey", convoKey).findAll().deleteAllFromRealm();
            if (fetched != null) {
                for (ConvoChannelData channel : fetched) {
                    // Null array entries are skipped.
                    if (channel != null) realm.copyToRealmOrUpdate(channel);
                }
            }
        }).runTransactionSync();
    }
}
