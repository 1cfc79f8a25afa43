/*
 * Registers or signs in a user by posting a code and its provider key to the provider's code
 * endpoint. The auth and device token flags are on and skip-if-already-ongoing is set. A success
 * body goes to the user settings' auth handler, and status 201 marks a new user. An error body is
 * parsed into a ProviderError and handed on the UI thread to handleRegisterErrors, which does
 * nothing unless overridden.
 */
package com.belsatro.sdk.service.web.request.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider registration request for code app
 */
public class ProviderCodeRegistrationRequest extends BaseBelsatroRequest<JsonReader, JsonReader> {

    private final String providerKey;
    private final String code;
    private boolean isNewUser = false;
    private ProviderError error;

    /**
     * Provider registration request for code app
     *
     * @param key provider key
     * @param code registration code
     */
    public ProviderCodeRegistrationRequest(@NonNull String key, @NonNull String code) {
        super(new OkJsonReaderHandler(), new OkJsonReaderHandler());
        this.providerKey = key;
        this.code = code;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(true);
        setDeviceTokenUsed(true);
    }

    @Override
    public void setupRequest(Request.Builder builder) {

        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_register_code_alt_provider, providerKey));

        JSONObject payload = new JSONObject();

        try {
            // Both fields go into the JSON body, and the key also fills the path placeholder.
            // Nothing is logged here, so the code stays out of the log.
            payload.put("code", code);
            payload.put("provider", providerKey);
        } catch (JSONException e) {
            w(e, "Error making post JSON");
        }

        RequestBody body = RequestBody.create(payload.toString(), OkCommand.MEDIA_TYPE_JSON);

        builder.url(url).post(body);
    }

    @Override
    public void handleErrorResult(int resultCode, @Nullable JsonReader errorResult) {
        error = ProviderError.readError(errorResult);
        // The error is stored before the UI-thread post, so the field is already set when the hook
        // runs.
        BelsatroWorkService.runOnUiThread(() -> handleRegisterErrors(resultCode, error));
    }

    public void handleRegisterErrors(int resultCode, ProviderError errorResult) {

    }

    @Override
    public void handleSuccessResult(int resultCode, @Nullable JsonReader result) {
        if (result != null) {
            // 201 means a newly created account, while another success code such as 200 means an
            // existing user; isNewUser stays false when the body is null.
            this.isNewUser = resultCode == 201;
            BelsatroSettings.user().handleAuthApiResponseSync(result);
        }
    }

    /**
     * Is first time user logging in
     * @return true if new user
     */
    public boolean isNewUser() {
        return isNewUser;
    }
}
