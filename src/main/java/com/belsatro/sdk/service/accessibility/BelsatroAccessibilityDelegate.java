package com.belsatro.sdk.service.accessibility;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.util.CTextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Accessibility (TalkBack) set-up of one view, with chained setters:
 * {@code BelsatroUtil.accessibility(view).setFocusable(true).setContentDescription("…")}.
 * <p>
 * Setters that only change the view (description, focusable, importance) leave the view's
 * current delegate in place. The delegate installs itself on the view
 * (ViewCompat.setAccessibilityDelegate) when it has something of its own to add: at once for the
 * subclasses, and for a plain one on the first call that keeps state in it (additional content,
 * disabled events, collection position).
 * <p>
 * Additional content is read after the description: the node's description becomes the view's
 * description and each additional text, joined with ", ".
 */
public class BelsatroAccessibilityDelegate extends AccessibilityDelegateCompat {

    protected final View view;
    private final List<String> additionalContent = new ArrayList<>();
    private final Set<Integer> disabledEvents = new HashSet<>();
    private int collectionIndex = -1;
    private int collectionTotal = -1;
    private boolean installed = false;

    public BelsatroAccessibilityDelegate(View view) {
        this.view = view;
        if (getClass() != BelsatroAccessibilityDelegate.class) install();
    }

    private void install() {
        if (installed || view == null) return;
        installed = true;
        ViewCompat.setAccessibilityDelegate(view, this);
    }

    /**
     * Applies the data: its description (when not empty) and, when it says focusable, focus and
     * importance YES. Null data changes nothing.
     */
    public BelsatroAccessibilityDelegate setAccessibilityData(@Nullable BelsatroAccessibilityData accessibilityData) {
        if (accessibilityData == null || view == null) return this;
        if (!CTextUtils.isEmpty(accessibilityData.getContentDescription())) {
            view.setContentDescription(accessibilityData.getContentDescription());
        }
        if (accessibilityData.isFocusable()) {
            view.setFocusable(true);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        return this;
    }

    public BelsatroAccessibilityDelegate setContentDescription(@Nullable String contentDescription) {
        if (view != null) view.setContentDescription(contentDescription);
        return this;
    }

    public BelsatroAccessibilityDelegate setFocusable(boolean focusable) {
        if (view != null) view.setFocusable(focusable);
        return this;
    }

    public BelsatroAccessibilityDelegate setImportantForAccessibility(int mode) {
        if (view != null) view.setImportantForAccessibility(mode);
        return this;
    }

    /**
     * Adds a text read after the view's description; empty texts are skipped.
     */
    public BelsatroAccessibilityDelegate setAdditionalContent(@Nullable String content) {
        if (!CTextUtils.isEmpty(content)) additionalContent.add(content);
        install();
        return this;
    }

    /**
     * Tells accessibility services the view is item index (0-based) of a list of total items; an
     * index outside 0..total-1 leaves the position unknown.
     */
    public BelsatroAccessibilityDelegate setCollectionPositionData(int index, int total) {
        collectionIndex = index;
        collectionTotal = total;
        install();
        return this;
    }

    /**
     * The view no longer sends accessibility events of this type (e.g. TYPE_VIEW_SCROLLED).
     */
    public BelsatroAccessibilityDelegate disableEvent(int eventType) {
        disabledEvents.add(eventType);
        install();
        return this;
    }

    /**
     * Hides the view and all it holds from accessibility services.
     */
    public void disableAccessibility() {
        if (view == null) return;
        view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Has the text spoken at once; nothing when it is empty.
     */
    public void announceForAccessibility(@Nullable String text) {
        if (view != null && !CTextUtils.isEmpty(text)) view.announceForAccessibility(text);
    }

    /**
     * Sends an event of the type from the view, unless that type is disabled.
     */
    public void sendAccessibilityEvent(int eventType) {
        if (view != null && !disabledEvents.contains(eventType)) view.sendAccessibilityEvent(eventType);
    }

    /**
     * True while a touch-exploring service (TalkBack) is on.
     */
    public boolean isTalkBackEnabled() {
        if (view == null) return false;
        AccessibilityManager manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        if (!additionalContent.isEmpty()) {
            StringBuilder text = new StringBuilder();
            CharSequence description = info.getContentDescription();
            if (CTextUtils.isEmpty(description)) description = host.getContentDescription();
            if (!CTextUtils.isEmpty(description)) text.append(description);
            for (String content : additionalContent) {
                if (text.length() > 0) text.append(", ");
                text.append(content);
            }
            info.setContentDescription(text.toString());
        }
        if (collectionIndex >= 0 && collectionIndex < collectionTotal) {
            info.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(collectionIndex, 1, 0, 1, false));
        }
    }

    @Override
    public void sendAccessibilityEvent(@NonNull View host, int eventType) {
        if (disabledEvents.contains(eventType)) return;
        super.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(@NonNull View host, @NonNull AccessibilityEvent event) {
        if (disabledEvents.contains(event.getEventType())) return;
        super.sendAccessibilityEventUnchecked(host, event);
    }
}
