package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmObject;

/**
 * Realm model for the style of a styled element (article, field, button, screen, feed, contest,
 * map item…). Colours are hex strings such as "#FF0000"; sizes are in dp, text sizes in sp. A value
 * that is not given stays null (objects, strings) or 0 (numbers), and the views then use their
 * defaults.
 */
public class BelsatroStyle extends RealmObject {

    @Expose
    @SerializedName("text_color")
    private String textColor;

    @Expose
    @SerializedName("text_size")
    private int textSize;

    @Expose
    @SerializedName("font_key")
    private String fontKey;

    /**
     * Most lines of text shown; 0 for no limit.
     */
    @Expose
    @SerializedName("max_lines")
    private int maxLines;

    /**
     * Extra space between lines of text, in dp.
     */
    @Expose
    @SerializedName("text_line_height")
    private int textLineHeight;

    /**
     * Letter spacing in ems.
     */
    @Expose
    @SerializedName("text_letter_spacing")
    private float textLetterSpacing;

    @Expose
    @SerializedName("bg_color")
    private String bgColor;

    @Expose
    @SerializedName("bg_gradient")
    private BelsatroGradient bgGradient;

    @Expose
    @SerializedName("bg_image")
    private BelsatroImageData bgImage;

    @Expose
    @SerializedName("primary_color")
    private String primaryColor;

    @Expose
    @SerializedName("secondary_color")
    private String secondaryColor;

    @Expose
    @SerializedName("icon_tint")
    private String iconTint;

    @Expose
    @SerializedName("margin")
    private BelsatroRectangle margin;

    @Expose
    @SerializedName("padding")
    private BelsatroRectangle padding;

    @Expose
    @SerializedName("elevation")
    private int elevation;

    @Expose
    @SerializedName("width")
    private int width;

    @Expose
    @SerializedName("height")
    private int height;

    /**
     * Opacity factor of the element's fill, 0 when not given.
     */
    @Expose
    @SerializedName("alpha")
    private double alpha;

    /**
     * Width to height ratio the element is drawn with; 0 keeps its natural ratio.
     */
    @Expose
    @SerializedName("scale")
    private double scale;

    /**
     * Alignment of the content, e.g. "left", "center", "right", "top", "bottom".
     */
    @Expose
    @SerializedName("gravity")
    private String gravity;

    /**
     * Named variant of the element's look, e.g. "circle_modifier".
     */
    @Expose
    @SerializedName("modifier")
    private String modifier;

    /**
     * How an image fills its view, e.g. "center_crop", "fit_center".
     */
    @Expose
    @SerializedName("image_crop")
    private String imageCrop;

    @Expose
    @SerializedName("accessibility")
    private BelsatroAccessibilityData accessibility;

    public BelsatroStyle() {
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public String getFontKey() {
        return fontKey;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getTextLineHeight() {
        return textLineHeight;
    }

    public float getTextLetterSpacing() {
        return textLetterSpacing;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public BelsatroGradient getBgGradient() {
        return bgGradient;
    }

    public BelsatroImageData getBgImage() {
        return bgImage;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getIconTint() {
        return iconTint;
    }

    public BelsatroRectangle getMargin() {
        return margin;
    }

    public void setMargin(BelsatroRectangle margin) {
        this.margin = margin;
    }

    public BelsatroRectangle getPadding() {
        return padding;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public double getScale() {
        return scale;
    }

    public String getGravity() {
        return gravity;
    }

    public String getModifier() {
        return modifier;
    }

    public String getImageCrop() {
        return imageCrop;
    }

    public BelsatroAccessibilityData getAccessibility() {
        return accessibility;
    }
}
