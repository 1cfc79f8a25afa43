package com.belsatro.sdk.service.web.ok;

import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the request the response body read as an org.json {@link JSONObject}, or null when the
 * body is empty. A body that is not a JSON object fails the handling (IOException).
 */
public class OkJsonObjectHandler implements OkCommand.ResponseHandler<JSONObject> {

    @Nullable
    @Override
    public JSONObject handleResponse(Response response) throws IOException {
        ResponseBody body = response.body();
        String text = body != null ? body.string() : null;
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Response is not a JSON object", e);
        }
    }
}
