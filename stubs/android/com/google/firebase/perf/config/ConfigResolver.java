// Stand-in for Firebase Performance's ConfigResolver (firebase-perf is not served): where
// Performance reads its settings. Here it only keeps the application context it is given; no
// setting is ever fetched.
package com.google.firebase.perf.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ConfigResolver {

    private static ConfigResolver instance;

    @Nullable
    private Context appContext;

    private ConfigResolver() {
    }

    @NonNull
    public static synchronized ConfigResolver getInstance() {
        if (instance == null) {
            instance = new ConfigResolver();
        }
        return instance;
    }

    public void setApplicationContext(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }
}
