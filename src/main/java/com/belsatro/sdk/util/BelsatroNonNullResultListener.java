package com.belsatro.sdk.util;

import androidx.annotation.NonNull;

/**
 * Callback for one result that is never null.
 */
public interface BelsatroNonNullResultListener<T> {

    void onResult(@NonNull T result);
}
