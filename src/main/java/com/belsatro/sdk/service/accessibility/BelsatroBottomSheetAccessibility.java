/*
 * Lets TalkBack users toggle a bottom sheet from its host view. Every node advertises a click
 * action labelled "click", and gaining accessibility focus triggers a spoken instruction. An
 * accessibility click switches the attached BottomSheetBehavior between expanded and collapsed and
 * announces the new state. The behavior must be supplied through bottomSheetBehavior(...) before
 * clicks change anything.
 */
package com.belsatro.sdk.service.accessibility;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BelsatroBottomSheetAccessibility extends BelsatroAccessibilityDelegate {

    public BelsatroBottomSheetAccessibility(View view) {
        super(view);
    }

    /**
     * Set only through bottomSheetBehavior(...). While it is null, accessibility clicks are still
     * consumed but change nothing.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    public static String TAG = "BottomSheetAccessibility";

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK, "click"));
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);
        switch (eventType) {
            // Only the focus event adds an announcement; every other event type is just passed to
            // super.
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_button_instruction));
                break;
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Every accessibility click is consumed here and never reaches super, even when no
        // behavior is attached.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            doActionClickAction();
            return true;
        }
        return super.performAccessibilityAction(host, action, args);
    }

    private void doActionClickAction() {
        if (bottomSheetBehavior == null) return;
        // Only the expanded state leads to collapsed. Any other state, such as collapsed, hidden
        // or dragging, leads to expanded.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_bottom_sheet_collapsed));
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_bottom_sheet_expended));
        }
    }

    public void bottomSheetBehavior(BottomSheetBehavior<FrameLayout> bottomSheetBehavior) {
        this.bottomSheetBehavior = bottomSheetBehavior;
    }
}
