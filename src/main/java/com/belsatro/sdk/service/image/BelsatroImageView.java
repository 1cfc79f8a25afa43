package com.belsatro.sdk.service.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * The SDK's image view (images are loaded into it with ImageChooser.to).
 * <p>
 * Touches pass through it by default: it takes none, so a tap reaches the view it sits in (a
 * button, a list row). With pass-through off it handles its own touches and clicks.
 * <p>
 * The image scale is a width / height ratio: above 0 the height follows the width (height =
 * width / scale, within the max height); 0 measures from the image.
 */
public class BelsatroImageView extends BelsatroModifiableImageView {

    private boolean passTouchThrough = true;

    public BelsatroImageView(Context context) {
        super(context);
    }

    public BelsatroImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPassTouchTrough(boolean passTouchThrough) {
        this.passTouchThrough = passTouchThrough;
    }

    public void setImageScale(double scale) {
        setAspectRatio((float) scale);
    }

    /**
     * Clicks the image for an accessibility service: this view's own click when it has a click
     * listener, else the click of the nearest clickable view around it. False when neither exists.
     */
    public boolean performImageClick() {
        if (hasOnClickListeners()) return performClick();
        ViewParent parent = getParent();
        while (parent instanceof View) {
            View view = (View) parent;
            if (view.isClickable()) return view.performClick();
            parent = view.getParent();
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passTouchThrough) return false;
        return super.onTouchEvent(event);
    }
}
