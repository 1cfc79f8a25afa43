package com.belsatro.sdk.util.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Frame that pins a list's header to its top. It follows the RecyclerView inside it (or, failing
 * that, next to it) whose adapter is an {@link AdvancedAbstractAdapter} with sticky headers on:
 * once the nearest header row above the first visible row has scrolled (partly) out of view, that
 * header's view is moved from its row into this frame, so it stays visible and usable, and it goes
 * back into its row when the row comes into view again. The row keeps its height meanwhile.
 * Nothing is pinned while the frame is disabled.
 */
public class BelsatroStickyHeaderFrame extends FrameLayout {

    private RecyclerView recyclerView;
    private View pinnedView;
    private ViewGroup pinnedRow;
    private Drawable pinnedBackground;
    private Integer backgroundOverride;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            updatePinnedHeader();
        }
    };

    public BelsatroStickyHeaderFrame(@NonNull Context context) {
        super(context);
    }

    public BelsatroStickyHeaderFrame(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroStickyHeaderFrame(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Background colour of a pinned header, e.g. the toolbar's; null keeps the header's own.
     */
    public void setStickyHeaderBackgroundOverride(Integer color) {
        backgroundOverride = color;
        if (pinnedView != null && color != null) pinnedView.setBackgroundColor(color);
    }

    /**
     * Puts a pinned header back into its row.
     */
    public void clear() {
        if (pinnedView == null) return;
        View view = pinnedView;
        removeView(view);
        view.setBackground(pinnedBackground);
        if (pinnedRow != null && pinnedRow.getChildCount() == 0) {
            pinnedRow.addView(view);
            pinnedRow.setMinimumHeight(0);
        }
        pinnedView = null;
        pinnedRow = null;
        pinnedBackground = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        RecyclerView found = findRecyclerView(this);
        ViewParent parent = getParent();
        if (found == null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount() && found == null; i++) {
                if (group.getChildAt(i) != this) found = findRecyclerView(group.getChildAt(i));
            }
        }
        if (found != recyclerView) {
            if (recyclerView != null) recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = found;
            if (recyclerView != null) recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (recyclerView != null) recyclerView.removeOnScrollListener(scrollListener);
        recyclerView = null;
        super.onDetachedFromWindow();
    }

    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void updatePinnedHeader() {
        AdvancedAbstractAdapter<?, ?> adapter = recyclerView != null && recyclerView.getAdapter() instanceof AdvancedAbstractAdapter
                ? (AdvancedAbstractAdapter<?, ?>) recyclerView.getAdapter() : null;
        if (adapter == null || !isEnabled() || !adapter.hasStickyHeaders()
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            clear();
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = manager.findFirstVisibleItemPosition();
        View header = null;
        for (int position = first; position >= 0; position--) {
            AdapterItem row = adapter.getAdapterItem(position);
            if (row != null && row.isHeader()) {
                View rowView = manager.findViewByPosition(position);
                if (position < first || (rowView != null && rowView.getTop() < 0)) header = row.view;
                break;
            }
        }
        // A rebind of the header's row takes the view back; it is then pinned anew.
        if (pinnedView != null && pinnedView.getParent() != this) {
            pinnedView.setBackground(pinnedBackground);
            pinnedView = null;
            pinnedRow = null;
        }
        if (header == pinnedView) return;
        clear();
        if (header != null) pin(header);
    }

    private void pin(View header) {
        ViewParent parent = header.getParent();
        if (parent instanceof ViewGroup) {
            pinnedRow = (ViewGroup) parent;
            pinnedRow.setMinimumHeight(header.getHeight());
            pinnedRow.removeView(header);
        }
        pinnedBackground = header.getBackground();
        if (backgroundOverride != null) header.setBackgroundColor(backgroundOverride);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        pinnedView = header;
    }
}
