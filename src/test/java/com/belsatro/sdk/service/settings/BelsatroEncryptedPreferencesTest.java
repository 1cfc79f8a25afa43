/*
 * Tests the encrypted preferences on top of the in-memory keystore provider. Strings are stored,
 * read back, cleared and set to null, and the written preferences file must hold neither the value
 * nor its key name in plain text. A second test seeds the file with invalid keyset entries and
 * expects storing and loading to work anyway.
 */
package com.belsatro.sdk.service.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BelsatroEncryptedPreferencesTest {

    @Test
    public void storesLoadsAndClearsEncryptedStrings() throws Exception {
        // The provider has to be registered before the preferences are built, since they take
        // their keys from AndroidKeyStore.
        AndroidKeyStoreOnThisDevice.install();
        Context context = RuntimeEnvironment.getApplication();
        BelsatroEncryptedPreferences preferences = new BelsatroEncryptedPreferences(context);

        preferences.storeString("token", "secret-token-value");
        preferences.storeString("pin", "4711-pin");
        assertEquals("secret-token-value", preferences.loadString("token").get());
        assertEquals("4711-pin", preferences.loadString("pin").get());

        preferences.clearKey("token");
        assertNull(preferences.loadString("token").get());
        // Storing null removes the value, so loading gives null just as after clearKey.
        preferences.storeString("pin", null);
        assertNull(preferences.loadString("pin").get());

        preferences.storeString("token", "stored-on-disk");
        preferences.loadString("token").get();
        File file = new File(context.getDataDir(), "shared_prefs/belsatro_preferences.xml");
        // The file may be written after the call returns, so this waits up to about two seconds
        // (100 tries of 20 ms) for it to appear.
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(20);
        String onDisk = new String(Files.readAllBytes(file.toPath()));
        // Both the value and the key name must be absent, so keys as well as values are encrypted
        // on disk.
        assertFalse(onDisk, onDisk.contains("stored-on-disk") || onDisk.contains("token"));
    }

    /** A stored file whose keysets can't be read is made again, and strings store and load. */
    @Test
    public void anUnreadableStoredFileIsMadeAgain() throws Exception {
        AndroidKeyStoreOnThisDevice.install();
        Context context = RuntimeEnvironment.getApplication();
        // Fills both keyset entries with text that is not a keyset, and commit writes them at
        // once, so the preferences are built over a file they can't decrypt.
        context.getSharedPreferences("belsatro_preferences", Context.MODE_PRIVATE).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "not-a-keyset")
                .putString("__androidx_security_crypto_encrypted_prefs_value_keyset__", "not-a-keyset")
                .commit();
        BelsatroEncryptedPreferences preferences = new BelsatroEncryptedPreferences(context);

        preferences.storeString("token", "after-repair");
        assertEquals("after-repair", preferences.loadString("token").get());
    }
}
