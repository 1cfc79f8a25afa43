// Stand-in for Firebase Performance's RemoteConfigManager (firebase-perf is not served): the
// Remote Config reader that Performance is handed. Only the type and its single instance are used;
// no value is ever fetched.
package com.google.firebase.perf.config;

import androidx.annotation.NonNull;

public class RemoteConfigManager {

    private static final RemoteConfigManager instance = new RemoteConfigManager();

    private RemoteConfigManager() {
    }

    @NonNull
    public static RemoteConfigManager getInstance() {
        return instance;
    }
}
