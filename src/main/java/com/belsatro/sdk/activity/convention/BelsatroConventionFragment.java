/*
 * Shows one convention screen: when content is requested it reads a key from the fragment
 * arguments, fetches that convention through the SDK and hands it to the convention view,
 * switching from the loading phase to the content phase. Back presses go to the same view, and
 * pausing triggers a convention notification check.
 */
package com.belsatro.sdk.activity.convention;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.service.notifications.BelsatroNotificationService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.UpClickHelper;

public class BelsatroConventionFragment extends BelsatroContentFragment implements OnBackListener {

    public BelsatroConventionView conventionView;

    @Override
    public final int getLayout() {
        return R.layout.convention_fragment;
    }

    @Override
    public final void onLayoutCreated(View layout, @Nullable Bundle savedInstanceState) {
        conventionView = (BelsatroConventionView) findViewById(R.id.convention_fragment_convention_view);
        // The loading phase starts as soon as the layout exists; loadConvention moves to content
        // once data arrives.
        startLoadingPhase();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, @Nullable Bundle bundle) {
        BaseBundle arguments = getArguments();
        String belsatroKey = arguments == null ? null : arguments.getString("intent_belsatro_key");
        // With no arguments or an empty key nothing is loaded, and the loading phase stays.
        if (!CTextUtils.isEmpty(belsatroKey)) {
            loadConvention(belsatroKey);
        }
    }

    public final void loadConvention(String belsatroKey) {
        BelsatroSDK.getConvention(belsatroKey)
                .onData(conventionData -> {
                    logDebug("loadConventionData): %s", conventionData != null ? conventionData.getKey() : "null");
                    // The data may be null here, as the log line allows; the view receives it
                    // unchanged.
                    conventionView.update(conventionData);
                    // The content phase starts 300 ms after the view is updated.
                    startContentPhaseWithDelay(300L);
                })
                .load();
    }

    @Override
    public boolean onUpClick() {
        return UpClickHelper.handleUpClick(this);
    }

    @Override
    public boolean onBackPressed() {
        // The view decides whether it consumed the back press.
        return conventionView.goBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        BelsatroNotificationService.checkConventionNotificationStatus();
    }
}
