package com.belsatro.sdk.util.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;

/**
 * A header image with parallax: once the view's top scrolls above the parallax top offset (the
 * toolbar's bottom, in window pixels), the picture inside moves down by half the distance scrolled,
 * so it scrolls away at half speed, up to the parallax amount (by default half the view's height).
 */
public class BelsatroParallaxImageView extends BelsatroModifiableImageView {

    private final int[] location = new int[2];
    /**
     * Largest shift in pixels; below 0 until set, meaning half the view's height.
     */
    private int parallax = -1;
    private int parallaxTopOffset = 0;
    private float shift = 0f;

    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::updateShift;

    public BelsatroParallaxImageView(Context context) {
        super(context);
    }

    public BelsatroParallaxImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroParallaxImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The largest shift of the picture, in pixels.
     */
    public void setParallax(int parallax) {
        this.parallax = Math.max(parallax, 0);
        updateShift();
    }

    /**
     * Window y (pixels) above which the view counts as scrolled away, e.g. the toolbar height.
     */
    public void setParallaxTopOffset(int parallaxTopOffset) {
        this.parallaxTopOffset = parallaxTopOffset;
        updateShift();
    }

    private void updateShift() {
        float newShift = 0f;
        if (isAttachedToWindow()) {
            getLocationInWindow(location);
            float scrolled = parallaxTopOffset - location[1];
            int max = parallax >= 0 ? parallax : getHeight() / 2;
            newShift = Math.max(0f, Math.min(scrolled / 2f, max));
        }
        if (newShift != shift) {
            shift = newShift;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateShift();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.translate(0, shift);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
