/*
 * Builds a card view whose content comes from an inflated popup layout: a title with an optional
 * image, a description, and a button with text and an optional image. Each setter writes straight
 * to one child view that the constructor looks up once, and click listeners go to the button area
 * rather than to the card itself.
 */
package com.belsatro.sdk.util.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class BelsatroPopupCardView extends CardView {

    private ImageView titleImage;
    private TextView titleText;
    private TextView descriptionText;
    private View buttonLayout;
    private CardView buttonCard;
    private TextView buttonText;
    private ImageView buttonImage;

    public BelsatroPopupCardView(Context context) {
        this(context, null);
    }

    public BelsatroPopupCardView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Both shorter constructors end here with -1 as the default style attribute. The layout is
     * inflated into this card and the children are looked up once, so every setter depends on that
     * inflate having run first.
     */
    public BelsatroPopupCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.belsatro_popup_card_view, this, true);

        titleText = findViewById(R.id.popup_view_popup_title_text);
        titleImage = findViewById(R.id.popup_view_popup_title_image);
        descriptionText = findViewById(R.id.popup_view_popup_description_text);

        buttonCard = findViewById(R.id.popup_view_button_card);
        buttonLayout = findViewById(R.id.popup_view_button_layout);
        buttonText = findViewById(R.id.popup_view_button_text);
        buttonImage = findViewById(R.id.popup_view_button_image);
    }

    public void setTitle(String text) {
        BelsatroUtil.text(titleText).html(text);
    }

    /**
     * Sets the drawable and makes the title image visible. No method here hides it again, so a
     * later call can only change the image.
     */
    public void setTitleImage(int drawableRes) {
        titleImage.setImageResource(drawableRes);
        titleImage.setVisibility(View.VISIBLE);
    }

    public void setDescription(String text) {
        BelsatroUtil.text(descriptionText).html(text);
    }

    public void setButtonText(String text) {
        BelsatroUtil.text(buttonText).html(text);
    }

    public void setButtonImage(int drawableRes) {
        buttonImage.setImageResource(drawableRes);
        buttonImage.setVisibility(View.VISIBLE);
    }

    /**
     * Routes the listener to the button layout instead of the card, so taps elsewhere on the card
     * do not reach it. The card's own listener is never set, and passing null clears the button's
     * listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        buttonLayout.setOnClickListener(listener);
    }
}
