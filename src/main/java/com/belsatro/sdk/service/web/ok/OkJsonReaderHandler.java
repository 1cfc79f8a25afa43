package com.belsatro.sdk.service.web.ok;

import androidx.annotation.Nullable;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Hands the request a Gson {@link JsonReader} streaming over the response body, or null when the
 * body is empty. The reader is valid while the request handles it.
 */
public class OkJsonReaderHandler implements OkCommand.ResponseHandler<JsonReader> {

    @Nullable
    @Override
    public JsonReader handleResponse(Response response) throws IOException {
        ResponseBody body = response.body();
        // exhausted() waits for the first byte, or the end of an empty body.
        if (body == null || body.source().exhausted()) {
            return null;
        }
        return new JsonReader(body.charStream());
    }
}
