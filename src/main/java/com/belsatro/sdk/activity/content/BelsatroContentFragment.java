/*
 * Base for content screens hosted in a BelsatroScreenActivity. It inflates the subclass layout,
 * hands the host's intent data to the subclass, and forwards share buttons, toolbar access,
 * loading/content phases and error popups to the host. Every forwarding method first checks that
 * getActivity() is a BelsatroScreenActivity and otherwise logs and does nothing or returns
 * null/false. The fragment's share of analytics state is the UTM string set by setUTM and removed
 * again in onDestroy.
 */
package com.belsatro.sdk.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

/**
 * This is base for all content for {@link BelsatroScreenActivity}
 */
public abstract class BelsatroContentFragment extends BelsatroBaseFragment implements BelsatroScreenActivity.BelsatroContentListener {

    /**
     * UTM passed to BelsatroAnalyticService by setUTM; it stays null when setUTM is never called,
     * and that null is what onDestroy passes to removeUTM.
     */
    private String currentUTM;

    public abstract int getLayout();

    public abstract void onLayoutCreated(View contentRoot, Bundle content);

    /**
     * Reached only through the final overload below, so the host is always a
     * BelsatroScreenActivity and intentBundle is never null here.
     */
    public abstract void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle intentBundle);

    /**
     * Final so each subclass goes through the same order: the base layout field is assigned first,
     * so it already holds the root while onLayoutCreated and updateContent run. onLayoutCreated
     * receives the saved state, which is null on a first creation.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(getLayout(), container, false);
        onLayoutCreated(layout, savedInstanceState);
        updateContent();
        return layout;
    }

    /**
     * The listener and UTM are removed before super.onDestroy, while getActivity() can still
     * return the host.
     */
    @Override
    public void onDestroy() {
        d("onDestroy");
        removeContentListener();
        BelsatroAnalyticService.removeUTM(currentUTM);
        super.onDestroy();
    }

    private void removeContentListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            d("removing content listener");
            ((BelsatroScreenActivity) activity).removePopupListener(this);
        }
    }

    @Override
    public final void updateContent(@NonNull BelsatroBaseActivity activity, View contentRoot, @Nullable Bundle intentBundle) {
        if (activity instanceof BelsatroScreenActivity) {
            if (intentBundle == null) {
                w("BelsatroContentFragment.updateContent(): data Bundle is null");
                intentBundle = new Bundle();
            }
            updateContent((BelsatroScreenActivity) activity, intentBundle);
        }
    }

    /**
     * Both typed variants only delegate to setupShare, so the instanceof check there decides the
     * outcome in either case.
     */
    public void setupShareForBaseActivity(@NonNull BelsatroBaseActivity activity, @Nullable BelsatroNavigationData data) {
        this.setupShare(activity, data);
    }

    public void setupShareForScreenActivity(@NonNull BelsatroScreenActivity activity, @Nullable BelsatroNavigationData data) {
        this.setupShare(activity, data);
    }

    /**
     * Adds a share button only when the host is a BelsatroScreenActivity and data is non-null.
     * Otherwise it does nothing.
     */
    public void setupShare(@NonNull BelsatroBaseActivity activity, @Nullable BelsatroNavigationData data) {
        if (activity instanceof BelsatroScreenActivity) {
            BelsatroScreenActivity screenActivity = (BelsatroScreenActivity) activity;
            if (data != null) {
                BelsatroButtonConfig config = BelsatroButtonConfig
                        .create("share")
                        .setImageRes(R.drawable.belsatro_ic_share_gray)
                        .setText(BelsatroSettings.getString(R.string.belsatro_share))
                        .setNavData(data);
                screenActivity.addTopRightButton(config);
            }
        }
    }

    /**
     * Returns null, with a warning, both when the fragment is detached and when it sits in another
     * activity type; callers below treat null as "skip".
     */
    @Nullable
    public BelsatroScreenActivity getScreenActivity() {
        if (getActivity() instanceof BelsatroScreenActivity) {
            return (BelsatroScreenActivity) getActivity();
        }
        w("BelsatroContentFragment attached to other than BelsatroScreenActivity!");
        return null;
    }

    public void pressBack() {
        Activity activity = getActivity();
        if (activity != null) activity.onBackPressed();
    }

    /**
     * Without a screen host this falls back to the base finish() instead of the host's
     * closeActivity.
     */
    public void closeActivity() {
        BelsatroScreenActivity screenActivity = getScreenActivity();
        if (screenActivity != null) {
            screenActivity.closeActivity();
        } else {
            finish();
        }
    }

    /**
     * Overwrites currentUTM, so only the last UTM set here is removed on destroy.
     */
    public void setUTM(@NonNull String utm) {
        currentUTM = utm;
        BelsatroAnalyticService.setUTM(currentUTM);
    }

    public void addTopRightButton(@NonNull BelsatroButtonConfig item) {
        BelsatroScreenActivity screenActivity = getScreenActivity();
        if (screenActivity == null) return;
        screenActivity.addTopRightButton(item);
    }

    /**
     * Unlike getScreenActivity, this returns null silently, so a null toolbar gives no log line.
     */
    public BelsatroToolbar getToolbar() {
        Activity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            return ((BelsatroScreenActivity) activity).getToolbar();
        }
        return null;
    }

    /**
     * False is also returned when there is no host, so false does not prove content is showing.
     */
    public boolean isLoadingPhase() {
        Activity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            return ((BelsatroScreenActivity) activity).isLoadingPhase();
        }
        w("isLoadingPhase() no activity available");
        return false;
    }

    public void startLoadingPhase() {
        d("startLoadingPhase()");
        Activity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).startLoadingPhase();
        } else {
            w("startLoadingPhase() no activity available");
        }
    }

    /**
     * With no host yet, this hands over to the delayed retry chain instead of dropping the phase
     * change.
     */
    public void startContentPhase() {
        i("startContentPhase()");
        Activity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).startContentPhase();
        } else {
            w("startContentPhase() no activity available");
            startContentPhaseWithDelay(100L);
        }
    }

    /**
     * Looks for the host now and, if missing, again after each delay, doubling it. From
     * startContentPhase that means checks at 0, 100 and 300 ms, and a last callback at 700 ms that
     * only logs. A host found on a retry receives the doubled delay, e.g. 200 rather than 100.
     */
    public void startContentPhaseWithDelay(final long ms) {
        Activity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            i("startContentPhaseWithDelay(%d)", ms);
            ((BelsatroScreenActivity) activity).startContentPhaseWithDelay(ms);
            return;
        }
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            w("startContentPhaseWithDelay(%d) no activity available", ms);
            // Stops the chain once the delay reaches 300: 100 → 200 → 400, and 400 ends it.
            if (ms < 300L) {
                startContentPhaseWithDelay(ms * 2L);
            } else {
                e("startContentPhaseWithDelay(%d) no activity, no more retry", ms);
            }
        } , ms);
    }

    public void showError(@StringRes int error) {
        BelsatroScreenActivity screenActivity = getScreenActivity();
        if (screenActivity != null) {
            screenActivity.showErrorPopup(error);
        }
    }

    @Override
    public void onOkClick() {}

    /**
     * The lambda calls onOkClick() when clicked, not at construction, so a subclass override runs
     * when this listener is bound to a view; the same holds for onCancelClick below.
     */
    protected final View.OnClickListener onOkClick = view -> onOkClick();

    @Override
    public void onCancelClick() {}

    protected final View.OnClickListener onCancelClick = view -> onCancelClick();

    @Override
    public void onCloseClick() {}

    @Override
    public void onPopupActivityResult(int resultCode, int resultId, Intent in) {}

}
