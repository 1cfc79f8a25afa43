/*
 * Describes a rating bar to TalkBack as its current rating out of a fixed maximum of five, and
 * marks the node scrollable and focusable. When focus arrives it speaks an instruction unless
 * advanced rating is on. announceRatingUpdate lets callers speak the new value after a change,
 * using the same current-and-maximum pair.
 */
package com.belsatro.sdk.service.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;

/**
 * Assumes the host view is a BelsatroRatingBar. The constructor cast throws ClassCastException for
 * any other view.
 */
public class BelsatroRatingBarAccessibility extends BelsatroAccessibilityDelegate {

    /**
     * The same object as the host view, cast once so that rating reads need no further cast.
     */
    private final BelsatroRatingBar ratingBar;

    /**
     * The fixed denominator in both spoken strings, passed as a double, so a current rating of 3
     * is paired with 5.0.
     */
    private final double maxRating = 5;
    private boolean isAdvanceRating;

    public static String TAG = "RatingBarAccessibility";

    public BelsatroRatingBarAccessibility(View view) {
        super(view);
        this.ratingBar = (BelsatroRatingBar) view;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setScrollable(true);
        info.setFocusable(true);
        // The current rating is read each time node info is built, so the description follows the
        // bar's latest value.
        final String infoContent = BelsatroSettings.getString(R.string.belsatro_accessibility_contest_initial_rating_content, ratingBar.getCurrentRating(), maxRating);
        info.setContentDescription(infoContent);
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                // Advanced rating suppresses only the instruction; the base focus handling in
                // super has already run.
                if (!isAdvanceRating) {
                    announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_rating_instruction_content));
                }
                break;
        }
    }

    /**
     * Speaks the rating as it stands at the time of the call, so call it after the bar's value has
     * changed.
     */
    public BelsatroRatingBarAccessibility announceRatingUpdate() {
        announceForAccessibility(BelsatroSettings.getString(R.string.belsatro_accessibility_contest_rating_update_content, ratingBar.getCurrentRating(), maxRating));
        return this;
    }

    public BelsatroRatingBarAccessibility isAdvanceRating(boolean isAdvanceRating) {
        this.isAdvanceRating = isAdvanceRating;
        return this;
    }
}
