package com.belsatro.sdk.util.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belsatro.sdk.R;

/**
 * An image view whose shape and proportions can be set from code.
 * <p>
 * Modifiers (flags, combined with |): 1 cuts the image to the largest circle centred in the view
 * (profile pictures); 2 rounds its corners (R.dimen.belsatro_image_corner_radius); 0 shows it
 * as it is.
 * <p>
 * Aspect ratio (width / height): above 0 the view's height follows its width, height = width /
 * ratio (ratio 1 is square, 2 is twice as wide as high), never more than the max height; 0 or
 * less leaves the measuring to ImageView.
 */
public class BelsatroModifiableImageView extends AppCompatImageView {

    private static final int MODIFIER_CIRCLE = 1;
    private static final int MODIFIER_ROUNDED_CORNERS = 2;

    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();
    private int modifiers = 0;
    private float aspectRatio = 0f;

    public BelsatroModifiableImageView(Context context) {
        super(context);
    }

    public BelsatroModifiableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroModifiableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageModifiers(int modifiers) {
        this.modifiers = modifiers;
        invalidate();
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio == aspectRatio) return;
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) return;
        int width = getMeasuredWidth();
        int height = Math.min(Math.round(width / aspectRatio), getMaxHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ((modifiers & (MODIFIER_CIRCLE | MODIFIER_ROUNDED_CORNERS)) == 0) {
            super.onDraw(canvas);
            return;
        }
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        clipPath.reset();
        if ((modifiers & MODIFIER_CIRCLE) != 0) {
            float radius = Math.min(right - left, bottom - top) / 2f;
            clipPath.addCircle((left + right) / 2f, (top + bottom) / 2f, Math.max(radius, 0f), Path.Direction.CW);
        } else {
            float radius = getResources().getDimension(R.dimen.belsatro_image_corner_radius);
            clipRect.set(left, top, right, bottom);
            clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
