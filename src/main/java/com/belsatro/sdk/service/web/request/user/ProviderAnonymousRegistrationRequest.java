/*
 * Creates an anonymous user account through a named provider, with auth off, the device token flag
 * on and skip-if-already-ongoing set. The success body arrives as a JSONObject. Access and refresh
 * tokens go into user settings, and a new profile, keyed and named by the returned key, is written
 * to Realm and set as the current profile. Errors are parsed into a ProviderError. It is passed on
 * the UI thread to handleRegisterErrors, which does nothing here and can be overridden, and
 * onError attaches it to the event it dispatches.
 */
package com.belsatro.sdk.service.web.request.user;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonObjectHandler;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import java.util.Date;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderAnonymousRegistrationRequest extends BaseBelsatroRequest<JSONObject, JsonReader> {

    private final String providerKey;
    private ProviderError error;

    public ProviderAnonymousRegistrationRequest(@NonNull String providerKey) {
        super(new OkJsonObjectHandler(), new OkJsonReaderHandler());
        this.providerKey = providerKey;
        setAuthEnabled(false);
        setShouldSkipIfAlreadyOngoing(true);
        setDeviceTokenUsed(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_register_anonymous_alt_provider, providerKey));

        JSONObject payload = new JSONObject();
        try {
            payload.put("provider", providerKey);
            // The payload holds only the provider key, so the whole body can be logged.
            d("POST:\n%s", payload.toString(2));
        } catch (JSONException e) {
            w(e, "Error making JSON");
        }

        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);

        builder.url(url)
                .post(body);
    }

    @Override
    public void handleErrorResult(int resultCode, @Nullable JsonReader errorResult) {
        // Kept in a field because onError reads it for the dispatched event.
        error = ProviderError.readError(errorResult);
        BelsatroWorkService.runOnUiThread(() -> handleRegisterErrors(resultCode, error));
    }

    public void handleRegisterErrors(int resultCode, ProviderError errorResult) {

    }

    @Override
    public void handleSuccessResult(int resultCode, @Nullable JSONObject result) {

        if (result == null) {
            return;
        }

        // optString returns an empty string rather than null when a field is missing.
        BelsatroSettings.user().setAccessToken(result.optString("access_token"));
        BelsatroSettings.user().setRefreshToken(result.optString("refresh_token"));

        BelsatroRealmHelper.transaction(realm -> {


            BelsatroMyProfile profile = new BelsatroMyProfile();
            profile.setInternalUpdateTime(new Date());
            String key = result.optString("key");
            profile.setKey(key);
            // The returned key is also used as the display name.
            profile.setName(key);
            // When the server omits the flag, the profile is marked anonymous.
            profile.setAnonymous(result.optBoolean("is_anonymous", true));
            // Inserts the profile or updates an existing one with the same primary key.
            realm.copyToRealmOrUpdate(profile);
            BelsatroSettings.user().updateMyProfile(profile);
        }).runTransactionSync();
    }

    @Override
    public void onError(int resultCode, @Nullable Response errorResult) {
        Message msg = Message.obtain();
        // The same event code 3 that FetchMyProfile dispatches on error, with the parsed
        // ProviderError as obj.
        msg.what = 3;
        msg.obj = error;
        msg.arg1 = resultCode;
        es.dispatchEvent(msg);
    }

    @Override
    public void onSuccess(int resultCode, @Nullable Response result) {

    }
}
