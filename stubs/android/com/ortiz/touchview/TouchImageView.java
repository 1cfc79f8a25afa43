// Stand-in for TouchImageView (com.ortiz.touchview is not served): an ImageView that a pinch zooms
// between 1x and 3x (the library's default range) around the pinch point, by drawing its picture
// scaled. Without a pinch going on, touches reach the ImageView as usual, so clicks still work.
// After each touch event the OnTouchImageViewListener hears onMove(), as in the library.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private float currentZoom = MIN_ZOOM;
    private float focusX;
    private float focusY;
    @Nullable
    private OnTouchImageViewListener touchImageViewListener;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(@NonNull Context context) {
        this(context, null);
    }

    public TouchImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                currentZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, currentZoom * detector.getScaleFactor()));
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                invalidate();
                return true;
            }
        });
    }

    /** Whether the picture is shown larger than its fitted size. */
    public boolean isZoomed() {
        return currentZoom != MIN_ZOOM;
    }

    public void setOnTouchImageViewListener(@Nullable OnTouchImageViewListener listener) {
        touchImageViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            super.onTouchEvent(event);
        }
        if (touchImageViewListener != null) {
            touchImageViewListener.onMove();
        }
        // Every gesture is taken, so that a pinch gets its later events.
        return true;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int save = canvas.save();
        canvas.scale(currentZoom, currentZoom, focusX, focusY);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
