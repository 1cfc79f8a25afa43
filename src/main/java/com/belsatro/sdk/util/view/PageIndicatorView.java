package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * A row of dots, one per page, centred in the view: the selected page's dot in the full colour,
 * the others in the same colour at a third of its opacity.
 */
public class PageIndicatorView extends View {

    /**
     * Opacity of the dots of pages that are not selected.
     */
    private static final float UNSELECTED_ALPHA = 0.33f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotSize;
    private final int dotSpacing;
    private int pageCount = 0;
    private int selectedPage = 0;
    private int color = Color.BLACK;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dotSize = BelsatroUtil.view().dpToPx(8f);
        dotSpacing = BelsatroUtil.view().dpToPx(6f);
    }

    /**
     * Number of dots; negative counts as 0. The selection is kept within the new count.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = Math.max(pageCount, 0);
        selectedPage = Math.max(0, Math.min(selectedPage, this.pageCount - 1));
        requestLayout();
        invalidate();
    }

    /**
     * Highlights the dot of the page; an index outside 0..count-1 is ignored.
     */
    public void selectPage(int page) {
        if (page < 0 || page >= pageCount || page == selectedPage) return;
        selectedPage = page;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + pageCount * dotSize + Math.max(pageCount - 1, 0) * dotSpacing;
        int height = getPaddingTop() + getPaddingBottom() + dotSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) return;
        int rowWidth = pageCount * dotSize + (pageCount - 1) * dotSpacing;
        float x = (getWidth() - rowWidth) / 2f + dotSize / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int faded = Color.argb(Math.round(Color.alpha(color) * UNSELECTED_ALPHA), Color.red(color), Color.green(color), Color.blue(color));
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == selectedPage ? color : faded);
            canvas.drawCircle(x, y, dotSize / 2f, paint);
            x += dotSize + dotSpacing;
        }
    }
}
