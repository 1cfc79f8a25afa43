package com.belsatro.sdk.service;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.web.request.ProviderError;

/**
 * Hears how a registration with a login provider ended (e.g. the anonymous registration started by
 * BelsatroSDK.loginProviderAnonymous). Exactly one of the two methods is called, on the UI thread.
 */
public interface BelsatroProviderRegisterListener {

    /**
     * The user is registered and logged in; the tokens and the profile are stored.
     *
     * @param providerType the kind of provider that registered the user
     */
    void onRegisterSuccess(int providerType);

    /**
     * @param providerType  the kind of provider that was tried
     * @param providerError what the server said about the failure, or null when it said nothing
     *                      (no connection, no provider key)
     */
    void onRegisterFail(int providerType, @Nullable ProviderError providerError);
}
