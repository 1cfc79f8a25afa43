/*
 * Opens the URL from the "intent_url" extra as a Trusted Web Activity through TwaLauncher, in the
 * dark color scheme when the resource flag is set. The activity only forwards the URL and finishes
 * itself after launching, or at once on a parse failure.
 */
package com.belsatro.sdk.activity.web;

import com.google.androidbrowserhelper.trusted.QualityEnforcer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

public class BelsatroTWA extends BelsatroBaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String intentUrl = intent.getStringExtra("intent_url");

        Uri uri;
        // Any exception from parsing is logged as a warning and ends the activity without
        // launching.
        try {
            uri = Uri.parse(intentUrl);
        } catch (Exception e) {
            w(e, "Error making uri");
            finish();
            return;
        }

        TwaLauncher launcher = new TwaLauncher(this);
        d("Launch TWA: %s", intentUrl);
        TrustedWebActivityIntentBuilder intentBuilder = new TrustedWebActivityIntentBuilder(uri);
        boolean isDark = BelsatroSettings.getBoolean(R.bool.belsatro_twa_dark_scheme);
        if (isDark) {
            // App default is dark
            intentBuilder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
        }
        // QualityEnforcer is passed as the callback for the launched session, and the three
        // trailing nulls leave the launcher's optional arguments unset.
        launcher.launch(intentBuilder, new QualityEnforcer(), null, null, null);
        finish();
    }
}
