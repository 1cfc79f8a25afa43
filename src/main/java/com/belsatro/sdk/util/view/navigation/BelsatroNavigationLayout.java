package com.belsatro.sdk.util.view.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar or list of navigation items (bottom bar, drawer menu, feed tabs): one
 * {@link BelsatroNavigationView} per item of a {@link BelsatroNavigationBlockData}, in the block's
 * order and style, one of them selected at a time.
 * <p>
 * Choosing an item (a tap, or setSelectedNavigation / setSelectedNavigationIndex) selects it and
 * opens it: an item whose content goes into a frame of this screen (its target frame, else
 * "main") is handed to the {@link OnNavigationDataListener}, or, with a ViewPager2 set, turns the
 * pager to the item's page; items naming another screen open that screen. Selecting by key, and
 * turning the pager, only mark the item selected.
 * <p>
 * Items: in a horizontal layout they stand side by side (icon over text) and share the width
 * equally, at the default height when one is set; in a vertical layout they are rows (icon beside
 * text) as wide as the layout. setItemSize replaces these sizes. With scrolling on (the default)
 * items that do not fit can be scrolled; off, they are squeezed into the layout. The layout is
 * never wider than its max width. With a highlight padding set, a bar is drawn under the selected
 * item, inset from its sides by that padding, in the block's secondary colour (else primary, else
 * the SDK's primary colour).
 */
public class BelsatroNavigationLayout extends FrameLayout {

    private final List<BelsatroNavigationView> items = new ArrayList<>();
    private final List<BelsatroNavigationData> navItems = new ArrayList<>();
    private final LinearLayout container;
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect highlightRect = new Rect();
    private final int highlightHeight;

    @Nullable
    private BelsatroNavigationBlockData navigationBlock;
    @Nullable
    private OnNavigationDataListener listener;
    @Nullable
    private ViewPager2 viewPager;

    private int cachedSelectedIndex = -1;
    /**
     * True while items are selected only to show a state: their navigation is not passed on.
     */
    private boolean silent = false;

    private boolean scrollingEnabled = true;
    private boolean textSizeIncreasesOnSelect = false;
    private int defaultHeight = 0;
    private int maxWidth = 0;
    private int highlightPadding = -1;
    @Nullable
    private int[] itemSize;
    @Nullable
    private int[] itemPadding;

    private final OnNavigationDataListener itemListener = (targetFrame, navigationData) -> {
        if (silent) return;
        if (viewPager != null) {
            int index = indexOf(navigationData);
            if (index >= 0) viewPager.setCurrentItem(index);
        } else if (listener != null) {
            listener.onNavigationClick(targetFrame, navigationData);
        } else {
            navigationData.navigateToScreen();
        }
    };

    private final ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            select(position, false);
        }
    };

    public BelsatroNavigationLayout(Context context) {
        this(context, null);
    }

    public BelsatroNavigationLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsatroNavigationLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        highlightHeight = BelsatroUtil.view().dpToPx(3f);
        setWillNotDraw(false);
        attachContainer();
    }

    // ---- items ----

    /**
     * Shows the block's items, replacing the ones shown before. The selected index is kept (see
     * getCachedSelectedIndex) but no item is selected until one is chosen; with a pager, the
     * pager's page is marked selected.
     */
    public void setNavigationBlock(@Nullable BelsatroNavigationBlockData block) {
        navigationBlock = block;
        items.clear();
        navItems.clear();
        container.removeAllViews();
        List<BelsatroNavigationData> navList = block != null ? block.getNavList() : null;
        BelsatroStyle style = block != null ? block.getStyle() : null;
        int count = 0;
        if (navList != null) {
            for (BelsatroNavigationData navData : navList) if (navData != null) count++;
        }
        for (int i = 0; navList != null && i < navList.size(); i++) {
            BelsatroNavigationData navData = navList.get(i);
            if (navData == null) continue;
            BelsatroNavigationView item = new BelsatroNavigationView(getContext());
            item.setOrientation(getOrientation() == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            item.setDefaultToMainFrameIfNoScreenOrFrame(true);
            item.setOnNavigationClickListener(itemListener);
            item.setTextIncreaseOnSelect(textSizeIncreasesOnSelect);
            item.setCollectionIndex(items.size());
            item.setCollectionTotal(count);
            item.setParentStyle(style);
            String id = !CTextUtils.isEmpty(navData.getInternalUrl()) ? navData.getInternalUrl() : String.valueOf(i);
            item.setButtonConfig(BelsatroButtonConfig.create(id).setNavData(navData));
            items.add(item);
            navItems.add(navData);
            container.addView(item);
        }
        updateItemLayouts();

        String bgColor = style != null ? style.getBgColor() : null;
        if (!CTextUtils.isEmpty(bgColor)) {
            setBackgroundColor(BelsatroUtil.color().hexToColor(bgColor));
        }
        if (viewPager != null) select(viewPager.getCurrentItem(), false);
        invalidate();
    }

    public int getNavItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * The item at the index, or null outside 0..count-1.
     */
    @Nullable
    public BelsatroNavigationData getNavigationData(int index) {
        if (index < 0 || index >= navItems.size()) return null;
        return navItems.get(index);
    }

    /**
     * True when one of the items is the navigation, or leads to the same internal url.
     */
    public boolean contains(@Nullable BelsatroNavigationData navigationData) {
        return indexOf(navigationData) >= 0;
    }

    // ---- selection ----

    /**
     * The index of the item selected last, kept when the items are replaced; -1 when none.
     */
    public int getCachedSelectedIndex() {
        return cachedSelectedIndex;
    }

    /**
     * Selects and opens the item at the index; an index outside 0..count-1 (e.g. -1) deselects
     * all items.
     */
    public void setSelectedNavigationIndex(int index) {
        select(index, true);
    }

    /**
     * Selects and opens the item for the navigation (the same item, or one with the same internal
     * url); null, or a navigation not in the layout, deselects all items.
     */
    public void setSelectedNavigation(@Nullable BelsatroNavigationData navigationData) {
        select(indexOf(navigationData), true);
    }

    /**
     * Marks selected, without opening it, the item whose internal url has this key.
     */
    public void setSelectedNavigationByKey(@Nullable String key) {
        int found = -1;
        if (!CTextUtils.isEmpty(key)) {
            for (int i = 0; i < items.size() && found < 0; i++) {
                String url = navItems.get(i).getInternalUrl();
                if (!CTextUtils.isEmpty(url) && key.equals(BelsatroUtil.link(url).getKey())) found = i;
            }
        }
        select(found, false);
    }

    /**
     * Selects and opens the given item view (a tapped item).
     */
    public void setSelectedView(@NonNull BelsatroNavigationView view) {
        int index = items.indexOf(view);
        if (index >= 0) select(index, true);
    }

    private void select(int index, boolean navigate) {
        boolean inRange = index >= 0 && index < items.size();
        cachedSelectedIndex = inRange ? index : -1;
        boolean wasSilent = silent;
        silent = !navigate;
        try {
            for (int i = 0; i < items.size(); i++) {
                if (i != index) items.get(i).setSelected(false);
            }
            if (inRange) items.get(index).setSelected(true);
        } finally {
            silent = wasSilent;
        }
        invalidate();
    }

    private int indexOf(@Nullable BelsatroNavigationData navigationData) {
        if (navigationData == null) return -1;
        for (int i = 0; i < navItems.size(); i++) {
            BelsatroNavigationData item = navItems.get(i);
            if (item == navigationData) return i;
            String url = item.getInternalUrl();
            if (!CTextUtils.isEmpty(url) && TextUtils.equals(url, navigationData.getInternalUrl())) return i;
        }
        return -1;
    }

    // ---- listeners and pager ----

    public void setOnNavigationDataListener(@Nullable OnNavigationDataListener listener) {
        this.listener = listener;
    }

    /**
     * Items then turn the pager to their page, and the pager's page is shown selected.
     */
    public void setViewPager(@Nullable ViewPager2 viewPager) {
        if (this.viewPager != null) this.viewPager.unregisterOnPageChangeCallback(pageCallback);
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.registerOnPageChangeCallback(pageCallback);
            if (!items.isEmpty()) select(viewPager.getCurrentItem(), false);
        }
    }

    // ---- look ----

    public void setOrientation(int orientation) {
        if (container.getOrientation() == orientation) return;
        container.setOrientation(orientation);
        attachContainer();
        for (BelsatroNavigationView item : items) {
            item.setOrientation(orientation == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        updateItemLayouts();
    }

    public int getOrientation() {
        return container.getOrientation();
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        if (this.scrollingEnabled == scrollingEnabled) return;
        this.scrollingEnabled = scrollingEnabled;
        attachContainer();
    }

    /**
     * Height of each item in pixels (0 = the orientation's default).
     */
    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        updateItemLayouts();
    }

    /**
     * Width and height (pixels or MATCH_PARENT / WRAP_CONTENT) and weight of each item.
     */
    public void setItemSize(int width, int height, int weight) {
        itemSize = new int[]{width, height, weight};
        updateItemLayouts();
    }

    public void setItemPadding(int left, int top, int right, int bottom) {
        itemPadding = new int[]{left, top, right, bottom};
        updateItemLayouts();
    }

    /**
     * The largest width of the layout in pixels; 0 or less for none.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    /**
     * Inset, in pixels, of the bar drawn under the selected item; below 0 draws no bar.
     */
    public void setHighlightPadding(int highlightPadding) {
        this.highlightPadding = highlightPadding;
        invalidate();
    }

    public void setTextSizeIncreasesOnSelectEnabled(boolean enabled) {
        textSizeIncreasesOnSelect = enabled;
        for (BelsatroNavigationView item : items) item.setTextIncreaseOnSelect(enabled);
    }

    private void attachContainer() {
        ViewGroup oldParent = (ViewGroup) container.getParent();
        if (oldParent != null) oldParent.removeView(container);
        removeAllViews();
        boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
        if (!scrollingEnabled) {
            addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, horizontal ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
            return;
        }
        FrameLayout scroller;
        if (horizontal) {
            HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
            scrollView.setFillViewport(true);
            scrollView.setHorizontalScrollBarEnabled(false);
            scroller = scrollView;
            scroller.addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        } else {
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.setFillViewport(true);
            scroller = scrollView;
            scroller.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        scroller.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void updateItemLayouts() {
        boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
        for (BelsatroNavigationView item : items) {
            LinearLayout.LayoutParams params;
            if (itemSize != null) {
                params = new LinearLayout.LayoutParams(itemSize[0], itemSize[1], itemSize[2]);
            } else if (horizontal) {
                params = new LinearLayout.LayoutParams(0, defaultHeight > 0 ? defaultHeight : LayoutParams.MATCH_PARENT, 1);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, defaultHeight > 0 ? defaultHeight : LayoutParams.WRAP_CONTENT);
            }
            item.setLayoutParams(params);
            if (itemPadding != null) {
                item.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (highlightPadding < 0 || cachedSelectedIndex < 0 || cachedSelectedIndex >= items.size()) return;
        View item = items.get(cachedSelectedIndex);
        if (item.getWidth() == 0) return;
        item.getDrawingRect(highlightRect);
        offsetDescendantRectToMyCoords(item, highlightRect);
        int left = highlightRect.left + highlightPadding;
        int right = highlightRect.right - highlightPadding;
        if (right <= left) return;
        highlightPaint.setColor(getHighlightColor());
        canvas.drawRect(left, highlightRect.bottom - highlightHeight, right, highlightRect.bottom, highlightPaint);
    }

    private int getHighlightColor() {
        BelsatroStyle style = navigationBlock != null ? navigationBlock.getStyle() : null;
        String color = style != null ? style.getSecondaryColor() : null;
        if (CTextUtils.isEmpty(color) && style != null) color = style.getPrimaryColor();
        if (!CTextUtils.isEmpty(color)) return BelsatroUtil.color().hexToColor(color, Color.BLACK);
        return ContextCompat.getColor(getContext(), R.color.belsatro_primary);
    }
}
