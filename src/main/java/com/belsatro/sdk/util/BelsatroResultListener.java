package com.belsatro.sdk.util;

import androidx.annotation.Nullable;

/**
 * Callback for one result. The result may be null, e.g. when nothing was found or a load failed.
 */
public interface BelsatroResultListener<T> {

    void onResult(@Nullable T result);
}
