package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh that leaves sideways drags to its content: a gesture that moves more to the
 * side than down is never taken for a refresh pull, so horizontal lists and pagers inside keep
 * their swipes.
 */
public class BelsatroSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int touchSlop;
    private float startX, startY;
    private boolean horizontalDrag;

    public BelsatroSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BelsatroSwipeRefreshLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - startX);
                float dy = Math.abs(ev.getY() - startY);
                // Decided once per gesture, when it first moves past the touch slop.
                if (!horizontalDrag && dx > touchSlop && dx > dy) {
                    horizontalDrag = true;
                }
                if (horizontalDrag) return false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
