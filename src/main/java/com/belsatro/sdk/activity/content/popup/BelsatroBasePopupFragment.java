/*
 * Base for popups shown over a BelsatroScreenActivity. showPopup holds the activity weakly, saves
 * the current status and navigation bar colors, paints both black and hands the fragment to the
 * activity. closePopup restores the saved colors and removes the popup. Each activity access goes
 * through getWeakActivity and stops quietly when the activity is gone.
 */
package com.belsatro.sdk.activity.content.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;

public abstract class BelsatroBasePopupFragment extends BelsatroContentFragment {
    /**
     * Weak, so a shown popup does not keep the activity alive; it can clear at any time, hence the
     * null checks on every use.
     */
    protected WeakReference<BelsatroScreenActivity> weakActivity;
    protected Integer oldStatusBarColor = null;
    protected Integer oldNavigationBarColor = null;

    public void showPopup(BelsatroScreenActivity activity) {
        if (activity == null) return;

        weakActivity = new WeakReference<>(activity);
        // Colors are read before changeNavColor paints them black, otherwise closePopup would
        // restore black. weakActivity must be assigned first, since changeNavColor finds the
        // activity through it.
        oldStatusBarColor = BelsatroUtil.view().getStatusBarColor(activity);
        oldNavigationBarColor = BelsatroUtil.view().getNavigationBarColor(activity);

        changeNavColor(Color.BLACK);

        activity.showPopup(this);
    }

    public void changeNavColor(int color) {
        BelsatroBaseActivity activity = getWeakActivity();
        if (activity == null) return;

        activity.setNavigationBarColor(color);
        activity.setStatusBarColor(color);
    }

    public BelsatroScreenActivity getWeakActivity() {
        if (weakActivity == null) return null;

        return weakActivity.get();
    }

    /**
     * Always consumes the back press, closing the popup first.
     */
    public boolean onBackPressed() {
        closePopup();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    public void closePopup() {
        BelsatroScreenActivity activity = getWeakActivity();
        if (activity == null) return;

        // Falls back to -1 for a color that showPopup never captured.
        Integer oldNavBarColor = (Integer) ObjectDefaults.orDefault(oldNavigationBarColor, -1);
        Integer oldStatusBarColor = (Integer) ObjectDefaults.orDefault(this.oldStatusBarColor, -1);

        activity.setNavigationBarColor(oldNavBarColor);
        activity.setStatusBarColor(oldStatusBarColor);
        activity.removePopup(this);
    }

    public void setPopupWidth(View cardView) {
        if (cardView == null) return;

        Context c = cardView.getContext();
        int windowSize = BelsatroUtil.view().getWindowWidth(c);
        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        // Ninety percent of the window width, truncated: a 1080 px wide window gives 972 px.
        // cardView must already have layout params.
        lp.width = (int) (windowSize * 0.9);
        cardView.setLayoutParams(lp);
    }
}
