package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;

/**
 * Live connection to a map: listens to "map/{key}/updated" and, when that time grows,
 * loads the map again from the backend and then runs the update listener.
 */
public class MapFirebaseConnection extends FirebaseConnection {

    private MapFirebaseConnection(String key) {
        super("map", key);
    }

    public static MapFirebaseConnection init(String key) {
        return new MapFirebaseConnection(key);
    }

    @Override
    protected void reload() {
        BelsatroSDK.getMap(key)
                .setUpdateInterval(0)
                .onData(data -> notifyUpdate())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }
}
