/*
 * Draws a ring progress indicator. setProgress and animateProgress write a clamped value into
 * progress and invalidate; onDraw reads it to draw the background ring with the arc over it. Only
 * one ValueAnimator runs at a time: each new call cancels the last, and so does detaching. Both
 * paints start with the same stroke width and setProgressWidth keeps them equal, which onDraw
 * relies on when it insets the ring by half of progressPaint's width.
 */
package com.belsatro.sdk.util.view.time;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;

/**
 * A progress ring for {@link CircleTimer}: a full ring in the secondary colour with an arc in the
 * progress colour over it, drawn clockwise from the top. Progress runs from 0 (no arc) to 1 (the
 * whole ring); values outside are clamped.
 */
public class RoundProgressView extends View {

    /**
     * Length of animateProgress, in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each draw, so onDraw creates no new objects.
     */
    private final RectF bounds = new RectF();
    /**
     * Stays within 0 to 1, because every write goes through clamp or comes from an animator whose
     * two ends were clamped.
     */
    private float progress = 0f;
    /**
     * Null until the first animateProgress call.
     */
    @Nullable
    private ValueAnimator animator;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke width defaults to the margin_normal dimension, in pixels.
        int width = context.getResources().getDimensionPixelSize(R.dimen.margin_normal);
        progressPaint.setStyle(Paint.Style.STROKE);
        // Only the arc has round caps; the full ring has no ends to round.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(width);
        progressPaint.setColor(Color.BLACK);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setStrokeWidth(width);
        secondaryPaint.setColor(Color.GRAY);
    }

    /**
     * Sets the progress at once, stopping a running animation.
     */
    public void setProgress(float progress) {
        // Without this, the next animation frame would overwrite the value set here.
        if (animator != null) animator.cancel();
        this.progress = clamp(progress);
        invalidate();
    }

    /**
     * Moves the arc from the current progress to the given one over 300 ms.
     */
    public void animateProgress(float progress) {
        if (animator != null) animator.cancel();
        // Starts from the current value, even part way through an animation, so the arc moves on
        // from where it is without a jump.
        animator = ValueAnimator.ofFloat(this.progress, clamp(progress));
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            this.progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setSecondaryColor(int color) {
        secondaryPaint.setColor(color);
        invalidate();
    }

    /**
     * Width of the ring in pixels.
     */
    public void setProgressWidth(int width) {
        progressPaint.setStrokeWidth(width);
        secondaryPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * NaN gives 0 because Math.min and Math.max would pass NaN through. Other values are clamped,
     * so 1.4 gives 1 and -0.2 gives 0.
     */
    private static float clamp(float value) {
        if (Float.isNaN(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops further frames from invalidating a view that is no longer attached.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting by half its width keeps the whole ring
        // inside the square.
        float inset = progressPaint.getStrokeWidth() / 2f;
        // The smaller content side, so the ring is a circle. For a 200×120 view with no padding
        // and a 16 px stroke, size is 120, left is 40, top is 0, and bounds become (48, 8, 152,
        // 112).
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // This happens before layout, or when the padding leaves no room.
        if (size <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(bounds, secondaryPaint);
        if (progress > 0f) {
            // -90° is the top of the ring and a positive sweep runs clockwise, so a progress of
            // 0.25 sweeps 90° and ends at the right side.
            canvas.drawArc(bounds, -90f, 360f * progress, false, progressPaint);
        }
    }
}
