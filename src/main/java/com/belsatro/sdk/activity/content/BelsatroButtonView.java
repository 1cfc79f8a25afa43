/*
 * Shows a card button with styled text and an optional icon, built from button data and a button
 * type. setButtonData takes the card colour from the style's background, falling back to green for
 * positive and general buttons and red for negative ones. The label is the data title or, if that
 * is null, text set earlier through setText. The padding, radius and orientation setters forward
 * to the inner card and container rather than to this layout.
 */
package com.belsatro.sdk.activity.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.StringDef;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsatroButtonView extends LinearLayout {

    public static final String BUTTON_POSITIVE = "button_positive";
    public static final String BUTTON_NEGATIVE = "button_negative";
    public static final String BUTTON_GENERAL = "button_general";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_GENERAL})
    public @interface BelsatroButtonType {
    }

    public BelsatroImageView iconView;
    public BelsatroTextView textView;
    public LinearLayout container;
    public CardView cardView;

    public BelsatroButtonData buttonData;
    /**
     * Positive by default; setButtonData overwrites it.
     */
    public String buttonType = BUTTON_POSITIVE;
    /**
     * Fallback label used only when the data title is null, so setText must run before
     * setButtonData to take effect.
     */
    public String text = null;

    public BelsatroButtonView(Context context) {
        super(context);
        initViews();
    }

    public BelsatroButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BelsatroButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Each constructor calls this, so the child views exist before any setter runs; the icon
     * starts hidden until data with an icon arrives.
     */
    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_button_view, this, true);
        iconView = findViewById(R.id.belsatro_button_icon);
        textView = findViewById(R.id.belsatro_button_text);
        container = findViewById(R.id.belsatro_button_container);
        cardView = findViewById(R.id.belsatro_button_card);
        iconView.setVisibility(GONE);
    }

    public void setButtonData(BelsatroButtonData data, @BelsatroButtonType String buttonType) {
        if (data == null) return;
        buttonData = data;
        this.buttonType = buttonType;
        final Integer frameColor;
        final StyleUtilEngine styleUtilEngine = BelsatroUtil.style(buttonData.getStyle());
        // Any type other than the three constants gives a null frame colour, leaving the card's
        // current colour unchanged.
        if (BUTTON_POSITIVE.equals(this.buttonType) || BUTTON_GENERAL.equals(this.buttonType)) {
            frameColor = styleUtilEngine.getBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_green));
        } else if (BUTTON_NEGATIVE.equals(this.buttonType)) {
            frameColor = styleUtilEngine.getBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_red));
        } else {
            frameColor = null;
        }

        // Only a null title falls back to text; an empty non-null title is kept and then skipped
        // by the check below.
        final String finalText = buttonData.getTitle() != null ? buttonData.getTitle() : text;

        // With empty text the text view keeps whatever it showed before.
        if (!CTextUtils.isEmpty(finalText)) {
            textView.setText(finalText);
            BelsatroUtil.text(textView)
                    .setTextColor(styleUtilEngine.getTextColor())
                    .setFont(styleUtilEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)))
                    .html(finalText);
        }
        if (frameColor != null) cardView.setCardBackgroundColor(frameColor);
        // Visibility is set in both branches, so a later call without an icon hides one shown by
        // an earlier call.
        if (buttonData.getIcon() != null) {
            iconView.setVisibility(VISIBLE);
            buttonData.getIcon().getImageChooser().to(iconView);
        } else {
            iconView.setVisibility(GONE);
        }
        // Accessibility data is applied to the card only when the style provides it.
        if (buttonData != null && buttonData.getStyle() != null) {
            final BelsatroAccessibilityData accessibilityData = buttonData.getStyle().getAccessibility();
            if (accessibilityData != null) BelsatroUtil.accessibility(cardView).setAccessibilityData(accessibilityData);
        }
    }

    public void setItemOrientation(int orientation) {
        this.container.setOrientation(orientation);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding goes to the card, not to this layout.
        this.cardView.setPadding(left, top, right, bottom);
    }

    public void setRadius(float radius) {
        this.cardView.setRadius(radius);
    }

    public void setText(String text) {
        // Empty or null text is ignored, so an earlier value cannot be cleared through this
        // method.
        if (CTextUtils.isEmpty(text)) {
            return;
        }
        this.text = text;
    }
}
