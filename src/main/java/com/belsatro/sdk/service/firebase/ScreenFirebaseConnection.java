package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;

/**
 * Live connection to a screen: listens to "screen/{key}/updated" and, when that time grows,
 * loads the screen again from the backend and then runs the update listener.
 */
public class ScreenFirebaseConnection extends FirebaseConnection {

    private ScreenFirebaseConnection(String key) {
        super("screen", key);
    }

    public static ScreenFirebaseConnection init(String key) {
        return new ScreenFirebaseConnection(key);
    }

    @Override
    protected void reload() {
        BelsatroSDK.getScreenData(key)
                .setUpdateInterval(0)
                .onData(data -> notifyUpdate())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }
}
