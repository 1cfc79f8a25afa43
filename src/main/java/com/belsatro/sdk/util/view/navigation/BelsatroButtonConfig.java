package com.belsatro.sdk.util.view.navigation;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * What one button shows and does (a toolbar button, a navigation bar item), for
 * {@link BelsatroNavigationView}: {@code BelsatroButtonConfig.create("share").setText(…)
 * .setImageRes(…).setOnClickListener(…)}.
 * <p>
 * A button made for a navigation item (setNavData) takes its label, icons and style from the
 * item; a text set here replaces the item's label. The id tells buttons apart (one button per id
 * in a list).
 */
public class BelsatroButtonConfig {

    private final String id;
    @Nullable
    private String text;
    @Nullable
    private Integer textColor;
    @Nullable
    private Integer iconTint;
    @Nullable
    private Integer imageRes;
    @Nullable
    private View.OnClickListener onClickListener;
    @Nullable
    private BelsatroNavigationData navData;
    private boolean hideTextInToolbar = false;

    private BelsatroButtonConfig(String id) {
        this.id = id;
    }

    public static BelsatroButtonConfig create(String id) {
        return new BelsatroButtonConfig(id);
    }

    public String getId() {
        return id;
    }

    /**
     * The text set here, else the navigation item's label; null when neither exists.
     */
    @Nullable
    public String getText() {
        if (text != null) return text;
        return navData != null ? navData.getText() : null;
    }

    public BelsatroButtonConfig setText(@Nullable String text) {
        this.text = text;
        return this;
    }

    @Nullable
    public Integer getTextColor() {
        return textColor;
    }

    public BelsatroButtonConfig setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    @Nullable
    public Integer getIconTint() {
        return iconTint;
    }

    public BelsatroButtonConfig setIconTint(int iconTint) {
        this.iconTint = iconTint;
        return this;
    }

    /**
     * Drawable resource shown as the icon when the button has no image data.
     */
    @Nullable
    public Integer getImageRes() {
        return imageRes;
    }

    public BelsatroButtonConfig setImageRes(@DrawableRes int imageRes) {
        this.imageRes = imageRes;
        return this;
    }

    /**
     * The navigation item's icon; null without an item or icon.
     */
    @Nullable
    public BelsatroImageData getImage() {
        return navData != null ? navData.getImage() : null;
    }

    /**
     * The navigation item's icon for the selected state; null without one.
     */
    @Nullable
    public BelsatroImageData getAltImage() {
        return navData != null ? navData.getAltImage() : null;
    }

    /**
     * The navigation item's style; null without one.
     */
    @Nullable
    public BelsatroStyle getStyle() {
        return navData != null ? navData.getStyle() : null;
    }

    @Nullable
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public BelsatroButtonConfig setOnClickListener(@Nullable View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Nullable
    public BelsatroNavigationData getNavData() {
        return navData;
    }

    public BelsatroButtonConfig setNavData(@Nullable BelsatroNavigationData navData) {
        this.navData = navData;
        return this;
    }

    /**
     * In a toolbar the button shows only its icon; its text is still used in lists.
     */
    public boolean isHideTextInToolbar() {
        return hideTextInToolbar;
    }

    public BelsatroButtonConfig setHideTextInToolbar(boolean hideTextInToolbar) {
        this.hideTextInToolbar = hideTextInToolbar;
        return this;
    }
}
