/*
 * Opens the URL from the "intent_url" extra in a Custom Tab, in the dark color scheme when the
 * resource flag is set. The activity finishes itself right after launching, or at once if the URL
 * cannot be parsed.
 */
package com.belsatro.sdk.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class BelsatroCCT extends BelsatroBaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String intentUrl = intent.getStringExtra("intent_url");

        Uri uri;
        // Any exception from parsing is logged as a warning and closes the activity without
        // opening anything.
        try {
            uri = Uri.parse(intentUrl);
        } catch (Exception e) {
            w(e, "Error making uri");
            finish();
            return;
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // The same resource flag as the TWA launcher decides the scheme; false keeps the builder's
        // default.
        boolean isDark = BelsatroSettings.getBoolean(R.bool.belsatro_twa_dark_scheme);
        if (isDark) {
            // App default is dark
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
        }
        CustomTabsIntent intentBuilder = builder.build();
        d("Launching CCT: %s", intentUrl);
        intentBuilder.launchUrl(this, uri);
        finish();
    }
}
