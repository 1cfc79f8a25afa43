package com.belsatro.sdk.service.web.request;

import androidx.annotation.Nullable;

import com.google.gson.stream.JsonReader;

import java.util.List;

/**
 * The error with which the server refused a provider registration (login): the first error of the
 * error response (see {@link ErrorData} for its form).
 */
public class ProviderError extends ErrorData {

    /**
     * Null when the reader is null or the body holds no error.
     */
    @Nullable
    public static ProviderError readError(@Nullable JsonReader reader) {
        List<ProviderError> errors = readErrors(reader, ProviderError.class);
        return errors.isEmpty() ? null : errors.get(0);
    }
}
