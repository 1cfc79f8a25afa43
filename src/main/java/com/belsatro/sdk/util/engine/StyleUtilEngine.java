package com.belsatro.sdk.util.engine;

import android.graphics.Color;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Reads a BelsatroStyle with defaults. The text and colour values (colours, icon tint, font, text
 * size, line height, alpha) that the style leaves unset are taken from the parent styles, in the
 * order of their list, and then from the default the caller gives. The values that describe the
 * element itself (size, scale, modifier, image crop, margin, padding, accessibility) come from its
 * own style only. A value counts as unset when it is null, empty or not above 0, and a colour also
 * when it can't be parsed.
 */
public class StyleUtilEngine {

    @Nullable
    private BelsatroStyle style;
    private final List<BelsatroStyle> parents = new ArrayList<>();

    public StyleUtilEngine() {
    }

    public StyleUtilEngine(@Nullable BelsatroStyle style) {
        this.style = style;
    }

    /**
     * Replaces the own style; the parent styles stay.
     */
    public StyleUtilEngine setStyle(@Nullable BelsatroStyle style) {
        this.style = style;
        return this;
    }

    /**
     * Adds a parent style at the index (0 is asked first; an index past the end adds it last).
     * A null style, or one already in the list, is not added.
     */
    public StyleUtilEngine addParentStyle(int index, @Nullable BelsatroStyle parent) {
        if (parent != null && !parents.contains(parent)) {
            parents.add(Math.max(0, Math.min(index, parents.size())), parent);
        }
        return this;
    }

    @Nullable
    public BelsatroStyle getStyle() {
        return style;
    }

    /**
     * "#RRGGBB" (opaque) or "#AARRGGBB" (alpha first), the "#" optional, or a colour name that
     * android.graphics.Color knows ("red"); null when empty or not understood.
     */
    @Nullable
    static Integer parseColor(@Nullable String hex) {
        if (hex == null || hex.trim().isEmpty()) return null;
        String value = hex.trim();
        if (value.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) value = "#" + value;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * An image_crop name such as "center_crop" or "fit_xy" (any case) as an ImageView.ScaleType;
     * the default for null, empty or unknown names.
     */
    static ImageView.ScaleType toScaleType(@Nullable String name, ImageView.ScaleType defaultValue) {
        if (name == null || name.trim().isEmpty()) return defaultValue;
        try {
            return ImageView.ScaleType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * The first value, own style first and then the parents, that the getter finds set (non-null).
     */
    private <V> V resolve(Function<BelsatroStyle, V> getter, V defaultValue) {
        V value = style != null ? getter.apply(style) : null;
        for (int i = 0; value == null && i < parents.size(); i++) {
            value = getter.apply(parents.get(i));
        }
        return value != null ? value : defaultValue;
    }

    private int resolveColor(Function<BelsatroStyle, String> getter, int defaultColor) {
        return resolve(s -> parseColor(getter.apply(s)), defaultColor);
    }

    private static Integer positive(int value) {
        return value > 0 ? value : null;
    }

    public int getTextColor(int defaultColor) {
        return resolveColor(BelsatroStyle::getTextColor, defaultColor);
    }

    /**
     * The text colour, black when no style sets one.
     */
    public int getTextColor() {
        return getTextColor(Color.BLACK);
    }

    public int getBackgroundColor(int defaultColor) {
        return resolveColor(BelsatroStyle::getBgColor, defaultColor);
    }

    /**
     * The background colour, white when no style sets one.
     */
    public int getBackgroundColor() {
        return getBackgroundColor(Color.WHITE);
    }

    public int getPrimaryColor(int defaultColor) {
        return resolveColor(BelsatroStyle::getPrimaryColor, defaultColor);
    }

    public int getSecondaryColor(int defaultColor) {
        return resolveColor(BelsatroStyle::getSecondaryColor, defaultColor);
    }

    /**
     * The icon tint, null when no style sets one (callers then clear the tint).
     */
    @Nullable
    public Integer getIconTint() {
        return resolve(s -> parseColor(s.getIconTint()), null);
    }

    public String getFontKey(String defaultFontKey) {
        return resolve(s -> s.getFontKey() == null || s.getFontKey().isEmpty() ? null : s.getFontKey(), defaultFontKey);
    }

    /**
     * Text size in sp.
     */
    public int getTextSize(int defaultSize) {
        return resolve(s -> positive(s.getTextSize()), defaultSize);
    }

    /**
     * The text_line_height, in dp.
     */
    public int getLineHeight(int defaultHeight) {
        return resolve(s -> positive(s.getTextLineHeight()), defaultHeight);
    }

    public float getAlpha(float defaultAlpha) {
        return resolve(s -> s.getAlpha() > 0 ? (float) s.getAlpha() : null, defaultAlpha);
    }

    /**
     * The own style's width (dp) as a size, e.g. a map line's width.
     */
    public int getSize(int defaultSize) {
        return style != null && style.getWidth() > 0 ? style.getWidth() : defaultSize;
    }

    /**
     * Width in dp, 0 when not given.
     */
    public int getWidth() {
        return style != null ? style.getWidth() : 0;
    }

    /**
     * Height in dp, 0 when not given.
     */
    public int getHeight() {
        return style != null ? style.getHeight() : 0;
    }

    /**
     * Width to height ratio, 0 when not given.
     */
    public double getScale() {
        return style != null ? style.getScale() : 0;
    }

    @Nullable
    public String getModifier() {
        return style != null ? style.getModifier() : null;
    }

    public ImageView.ScaleType getImageCrop(ImageView.ScaleType defaultScaleType) {
        return toScaleType(style != null ? style.getImageCrop() : null, defaultScaleType);
    }

    @Nullable
    public BelsatroRectangle getMargin() {
        return style != null ? style.getMargin() : null;
    }

    @Nullable
    public BelsatroRectangle getPadding() {
        return style != null ? style.getPadding() : null;
    }

    @Nullable
    public BelsatroAccessibilityData getAccessibility() {
        return style != null ? style.getAccessibility() : null;
    }
}
