package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * A LinearLayout that can show a picture behind its children: the bitmap fills the layout
 * (centre-cropped, keeping its proportions) over the background colour.
 */
public class BelsatroLinearLayout extends LinearLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    @Nullable
    private Bitmap backgroundImage;

    public BelsatroLinearLayout(Context context) {
        super(context);
    }

    public BelsatroLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the bitmap behind the children; null removes it.
     */
    public void setBackgroundImage(@Nullable Bitmap bitmap) {
        backgroundImage = bitmap;
        setWillNotDraw(bitmap == null && getBackground() == null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = backgroundImage;
        int width = getWidth(), height = getHeight();
        if (bitmap == null || width == 0 || height == 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        // Centre crop: the larger scale covers the whole layout, the overflow is split on both sides.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }
}
