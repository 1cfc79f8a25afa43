/*
 * Shows an app-update screen with a title, an article loaded by key, an update button that opens
 * the store page for this app and a close button. onLayoutCreated binds the views and listeners,
 * so it must run before updateContent, which reads the title, article key and policy from the
 * arguments. Under the "forced" policy the screen registers a back listener on the host activity
 * and hides the close button; any other policy unregisters it and shows the button again.
 */
package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class BelsatroUpdateFragment extends BelsatroContentFragment {
    public ViewGroup titleBackground;
    public TextView titleText;
    public BelsatroArticleView articleView;
    public Button closeButton;

    /**
     * Always returns true, and UpdateBackListener returns this value from its onBackPressed.
     */
    public static boolean isBackBlocked() {
        return true;
    }

    /**
     * A single instance per fragment, so the exact object registered for a forced update can later
     * be removed.
     */
    public final OnBackListener backListener = new UpdateBackListener();

    @Override
    public final int getLayout() {
        return R.layout.belsatro_update_fragment;
    }

    @Override
    public final void onLayoutCreated(View view, Bundle savedInstanceState) {
        titleBackground = findViewById(R.id.belsatro_update_fragment_title_background);
        titleText = findViewById(R.id.belsatro_update_fragment_title_text);
        articleView = findViewById(R.id.belsatro_update_fragment_article_view);
        Button updateButton = findViewById(R.id.belsatro_update_fragment_update_button);
        closeButton = findViewById(R.id.belsatro_update_fragment_close_button);
        closeButton.setOnClickListener(this::onCloseClicked);
        // The store URL comes from the play_store_url string with the application package name as
        // its argument, and the intent is aimed at the com.android.vending package.
        updateButton.setOnClickListener(v -> new OnBelsatroContentClick()
                .setTarget("web")
                .setOpenInBrowser(true)
                .setWebUrl(BelsatroSettings.getString(R.string.play_store_url,
                        BelsatroSettings.getContext().getApplicationContext().getPackageName()))
                .setIntentPackage("com.android.vending")
                .openContent());
        articleView.setThumbnails(false);
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle args) {
        String articleKey = args.getString("intent_article_key");
        String policy = args.getString("intent_update_policy");
        // The update-available text is used only when the arguments carry no "intent_title".
        String title = args.getString("intent_title", BelsatroSettings.getString(R.string.belsatro_app_update_available));
        titleText.setText(title);
        articleView.update(articleKey);
        // The title header is shown only when there is no article key (null or empty).
        titleBackground.setVisibility(TextUtils.isEmpty(articleKey) ? View.VISIBLE : View.GONE);
        BelsatroBaseActivity baseActivity = getBaseActivity();
        // Comparing from the literal side sends a null policy to the non-forced branch.
        if ("forced".equals(policy)) {
            if(baseActivity != null) {
                // Removing first keeps a second updateContent call from registering the listener
                // twice.
                baseActivity.removeOnBackListener(backListener);
                baseActivity.addOnBackListener(backListener);
            }
            closeButton.setVisibility(View.GONE);
        } else {
            if(baseActivity != null) {
                baseActivity.removeOnBackListener(backListener);
            }
            closeButton.setVisibility(View.VISIBLE);
        }
    }
}
