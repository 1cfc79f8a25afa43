package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Every operation runs on one single-thread executor. Setup is queued first, so every later task
 * runs after the preferences have been created.
 */
public class BelsatroEncryptedPreferences {

    private static final String TAG = "C-EncryptedPreferences";

    private final ExecutorService thread;
    private SharedPreferences preferences;

    /**
     * Creates new {@link BelsatroEncryptedPreferences} instance and sets up the encrypted
     * preferences in a single thread to be available for get and set functions.
     *
     * @param context The context
     */
    public BelsatroEncryptedPreferences(@NonNull Context context) {
        // Tasks run in submission order. A load queued after a store therefore sees that value,
        // because apply updates memory immediately.
        this.thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("C-E-Preferences"));
        thread.submit(() -> {
            long time = System.currentTimeMillis();
            // A stored file that can't be read, such as one whose keys are lost, is deleted and
            // made again, empty. If that fails too, preferences stays null; later tasks then throw
            // inside the executor, and the caller never sees the exception.
            for (int attempt = 0; preferences == null && attempt < 2; attempt++) {
                try {
                    MasterKey masterKey = new MasterKey.Builder(context)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    preferences = EncryptedSharedPreferences.create(
                            context,
                            "belsatro_preferences",
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);


                } catch (Exception e) {
                    QLog.w(e, TAG, "Error while making shared preferences");
                    context.deleteSharedPreferences("belsatro_preferences");
                }
            }
            QLog.d(TAG, "Preferences loaded: %s", BelsatroUtil.time().logTimeFrom(time));
        });
    }

    /**
     * Clear an SharedPreferences value for the given key
     *
     * @param key The key stored to clear
     */
    public void clearKey(String key) {
        thread.submit(() -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        });
    }

    /**
     * Load a String value from {@link SharedPreferences} that matches the given key
     *
     * @param key The key to find which value you want to get.
     * @return The result of the value wrapped in {@link FutureTask} that contains
     * the result in {@link FutureTask#get()}
     */
    public FutureTask<String> loadString(String key) {
        // get() blocks until all earlier queued setup and writes have run. A missing key yields
        // null.
        FutureTask<String> task = new FutureTask<>(() -> preferences.getString(key, null));
        thread.submit(task);
        return task;
    }

    /**
     * Store String value to {@link SharedPreferences}
     *
     * @param key   The key for the string
     * @param value The string to be saved
     */
    public void storeString(String key, String value) {
        thread.submit(() -> {
            SharedPreferences.Editor editor = preferences.edit();
            // A null value removes the key, so a later load returns null.
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            editor.apply();
        });
    }
}
