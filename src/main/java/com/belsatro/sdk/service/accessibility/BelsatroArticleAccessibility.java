/*
 * Configures TalkBack behaviour for a view that shows one article item, based on a string article
 * type. Callers set the type with setArticleType and then call setAccessibilityData. Non-null data
 * goes to the base delegate. Null data makes this delegate derive focusability and a spoken
 * description from the type, while container types in typeSet get nothing from that path. When
 * node info is built, a Button host is described by its text, and an accessibility click on a
 * BelsatroImageView host is sent to its image click handler.
 */
package com.belsatro.sdk.service.accessibility;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.util.HashSet;
import java.util.Set;

public class BelsatroArticleAccessibility extends BelsatroAccessibilityDelegate {

    private static final String TAG = "BelsatroAccessibilityDelegate";

    /**
     * Stays null until setArticleType runs, and every content-building path returns early while it
     * is null, so setAccessibilityData(null) called before setArticleType has no effect.
     */
    private String articleType;
    /**
     * Article types treated as view groups. The constructor fills it once and isArticleViewGroup
     * only reads it. Matching is exact, case-sensitive string equality.
     */
    private final Set<String> typeSet = new HashSet<>();

    public BelsatroArticleAccessibility(View view) {
        super(view);
        typeSet.add("horizontal_stack");
        typeSet.add("vertical_stack");
        typeSet.add("relative_stack");
        typeSet.add("slides_stack");
        typeSet.add("vertical_stack_scrollable");
        typeSet.add("horizontal_stack_scrollable");
    }

    /**
     * Handles the null-data case of setAccessibilityData. A group type such as "vertical_stack"
     * ends here with nothing set, and any other non-null type goes on to createContentForViews.
     */
    private void createContentForArticleItem() {
        // Prevent content description from creating accessibility content
        // before Article type is fully initialized
        if (articleType == null) return;

        if (!isArticleViewGroup()) {
            createContentForViews();
        }
    }

    /**
     * Loops through the child views of the view group and collects their text or
     * content description as additional content for the talk back.
     */
    private void createContentForViewHolders(ViewGroup viewGroup) {
        // Each child adds one entry through setAdditionalContent, in child order.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            final String content = view instanceof TextView ? ((TextView) view).getText().toString()
                    : viewGroup.getChildAt(i).getContentDescription().toString();
            setAdditionalContent(content);
        }
        // The group's own description is then set to empty and the group is made focusable and
        // important, so the collected entries are the content it carries.
        setFocusable(true);
        setContentDescription("");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Maps the article type to a localized description and a focus flag. "button", "image",
     * "video" and "web" get both. "text" becomes focusable with a null description. Any other
     * type, e.g. "spacer", ends with focusable false and a null description.
     */
    private void createContentForViews() {
        // Prevent accessibility from being created when views type is null
        if (articleType == null) return;

        String talkBackDescription = null;
        boolean isFocusable = false;
        switch (articleType) {
            case "button":
                talkBackDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_button);
                isFocusable = true;
                break;
            case "image":
                talkBackDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_image);
                isFocusable = true;
                break;
            case "video":
                talkBackDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_video);
                isFocusable = true;
                break;
            case "web":
                talkBackDescription = BelsatroSettings.getString(R.string.belsatro_accessibility_article_web);
                isFocusable = true;
                break;
            case "text":
                isFocusable = true;
                break;
        }
        // Both values are applied even when no case matched, so an unknown type clears
        // focusability and replaces any earlier description with null.
        setFocusable(isFocusable);
        setContentDescription(talkBackDescription);
        // Always set important for accessibility YES
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * True only for the exact strings the constructor put into typeSet. A null type counts as not
     * a group.
     */
    private boolean isArticleViewGroup() {
        if (articleType == null) return false;
        return typeSet.contains(articleType);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // This runs after super, so a Button host's visible text replaces whatever description the
        // base delegate put on the node.
        if (host instanceof Button) {
            info.setContentDescription(((Button) host).getText().toString());
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Accessibility clicks on a BelsatroImageView go to performImageClick and are consumed.
        // Any other action or host falls through to super.
        if (action == AccessibilityNodeInfo.ACTION_CLICK && host instanceof BelsatroImageView) {
            ((BelsatroImageView) host).performImageClick();
            return true;
        }
        return super.performAccessibilityAction(host, action, args);
    }

    @Override
    public BelsatroAccessibilityDelegate setAccessibilityData(BelsatroAccessibilityData accessibilityData) {
        // Explicit data wins: it goes to the base delegate and the type-based content is never
        // built. Only a null argument triggers createContentForArticleItem, which needs
        // articleType to be set first.
        if (accessibilityData != null) {
            super.setAccessibilityData(accessibilityData);
            return this;
        }
        createContentForArticleItem();
        return this;
    }

    /**
     * Only stores the type. Nothing is rebuilt until setAccessibilityData is called again, so
     * setArticleType must come first.
     */
    public BelsatroArticleAccessibility setArticleType(String articleType) {
        this.articleType = articleType;
        return this;
    }
}
