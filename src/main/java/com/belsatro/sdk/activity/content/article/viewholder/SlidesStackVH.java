/*
 * Shows the child fields of an article field as a looping, auto-scrolling slide show in a
 * ViewPager2 with a page indicator. update sizes the pager and pushes the children into
 * SlidesStackAdapter. It then recenters the pager inside the adapter's large looped range while
 * keeping the same slide, and configures the indicator and the scroll interval. Auto scroll is a
 * single delayed autoScrollTask posted on the pager. Every start goes through scheduleAutoScroll,
 * while detach, loss of window focus and non-idle scroll states cancel it.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.ArticleFieldVH;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.SlidesData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.PageIndicatorView;

import io.realm.RealmList;

public class SlidesStackVH extends ArticleFieldVH {

    public final SlidesStackAdapter adapter;

    public final ViewPager2 viewPager;
    public final PageIndicatorView pageIndicator;

    /**
     * Set and cleared by the attach listener; scheduleAutoScroll posts nothing while it is false.
     */
    public boolean attached;
    /**
     * Delay between automatic page changes, set by update from the slide duration.
     */
    public int scrollIntervalMs;

    /**
     * Moves one page forward with animation; when that scroll settles, the idle callback
     * reschedules this task, which keeps the slide show running.
     */
    public final Runnable autoScrollTask = () -> {
        int next = SlidesStackVH.this.viewPager.getCurrentItem() + 1;
        SlidesStackVH.this.viewPager.setCurrentItem(next, true);
    };

    public final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener =
            this::onWindowFocusChanged;



    public SlidesStackVH(View view, View parent) {
        super(view);

        adapter = new SlidesStackAdapter();

        View.OnAttachStateChangeListener onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Remove-then-add keeps the focus listener registered only once even when the view
                // is attached repeatedly.
                if(v == itemView) {
                    itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
                    itemView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
                    attached = true;
                    scheduleAutoScroll();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if(v == itemView) {
                    itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
                    attached = false;
                    viewPager.removeCallbacks(autoScrollTask);
                }
            }
        };

        view.removeOnAttachStateChangeListener(onAttachStateChangeListener);
        view.addOnAttachStateChangeListener(onAttachStateChangeListener);

        view.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        // Also registered right away, so focus changes are seen before the first attach callback.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);

        viewPager = view.findViewById(R.id.slides_stack_view_pager);
        pageIndicator = view.findViewById(R.id.slides_stack_page_indicator);

        viewPager.setAdapter(adapter);
        BelsatroUtil.view().handleInnerViewPagerTouchIntercept(viewPager);

        ViewPager2.OnPageChangeCallback pageListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Maps the looped pager position to a slide index for the indicator; with 3
                // slides, position 7 selects bullet 1.
                int i = position % adapter.getRealItemCount();
                pageIndicator.selectPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Start auto scroll when the pager is idle, stop it otherwise.
                if(state == ViewPager2.SCROLL_STATE_IDLE) {
                    scheduleAutoScroll();
                } else {
                    viewPager.removeCallbacks(autoScrollTask);
                }
            }
        };

        // Set parent view that receives clicks on the slides
        adapter.setParentView(parent);

        // Set callback for changing page bullet on content swipe.
        viewPager.registerOnPageChangeCallback(pageListener);

        // The ViewPager2's first child is its inner RecyclerView; scroll accessibility events from
        // it are turned off.
        BelsatroUtil.accessibility((RecyclerView) viewPager.getChildAt(0))
                .disableEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED);
    }



    /**
     * Schedules auto scroll to the next slide in the slide show.
     */
    public final void scheduleAutoScroll() {
        // Always cancels first, so at most one task is pending. It posts only with two or more
        // slides, a positive interval, a visible window with focus, and the view attached.
        viewPager.removeCallbacks(autoScrollTask);
        if (adapter.getRealItemCount() > 1
                && scrollIntervalMs > 0
                && itemView.getWindowVisibility() == View.VISIBLE
                && attached
                && itemView.hasWindowFocus()) {
            viewPager.postDelayed(autoScrollTask, scrollIntervalMs);
        }
    }



    @Override
    public View getCentralView() {
        return itemView;
    }



    @Override
    public void setSize(BelsatroStyle style) {
        // Sizes the pager rather than the whole item view.
        BelsatroUtil.view(viewPager).setViewSize(style);
    }



    @Override
    public void update(ArticleFieldData field) {
        // The slide shown before the update, read before the adapter content changes so it can be
        // restored after recentering; 0 when there were no slides.
        int currentPosition = adapter.getRealItemCount() > 0 ? viewPager.getCurrentItem() % adapter.getRealItemCount() : 0;

        if (field != null) {
            BelsatroStyle style = field.getStyle();
            if (style != null) {
                int position = BelsatroUtil.view().getGravity(style);
                adapter.setGravity(position);
            }
        }
        RealmList<ArticleFieldData> fields = field != null ? field.getFields() : null;

        if (fields != null && !fields.isEmpty()) {
            // An explicit style height wins; otherwise the height comes from the child images or
            // is left to wrap content.
            int fieldHeight = field != null && field.getStyle() != null ? field.getStyle().getHeight() : -1;
            if (fieldHeight <= 0) {

                //check the ratio
                double minRatio = -1;
                // Finds the smallest image ratio, but any non-image child resets it to -1 and
                // stops. Ratios 1.5, 1.2 and 1.8 give 1.2. An image child without image data gives
                // 0, which leads to wrap content.
                for (ArticleFieldData childData : fields) {
                    //ratio is used only when all fields are images
                    if (!"image".equalsIgnoreCase(childData.getType())) {
                        minRatio = -1;
                        break;
                    }

                    BelsatroImageData image = childData.getImage();
                    double ratio = image != null ? image.getRatio() : 0;
                    if (minRatio < 0 || ratio < minRatio) {
                        minRatio = ratio;
                    }
                }

                //setup manual ratio
                if (minRatio > 0) {
                    QLog.d("SlidesStackVH", "Sliding Stack images ratio: %.2f", minRatio);
                    //change height of the view pager by the ratio
                    BelsatroUtil.view(viewPager).setupViewHeight(minRatio);
                } else {
                    QLog.d("SlidesStackVH", "Sliding stack height WRAP CONTENT");
                    ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewPager.setLayoutParams(lp);
                }
            } else {
                BelsatroUtil.view(viewPager).setViewHeight(BelsatroUtil.view().dpToPx(fieldHeight));
            }
        }

        //update the results
        adapter.updateContent(fields);

        //make sure current position is in live zone
        int scrollSize = Math.min(SlidesStackAdapter.VIEW_PAGER_2_SCROLL_NEXT_LIMIT, adapter.getItemCount());
        // Computed after updateContent because getItemCount depends on the new slide count; this
        // is half of the looped range, capped by the adapter's limit.
        int realCenter = (int) (scrollSize * 0.5);

        int realSize = adapter.getRealItemCount();
        if (realSize != 0) {
            // Takes the multiple of the slide count at or below the middle and adds the saved
            // slide index. If realCenter were 100 with 3 slides and slide 2 shown, newPos = 100 -
            // 1 + 2 = 101, and 101 % 3 = 2. With one slide, getItemCount is 1, realCenter is 0 and
            // newPos is 0.
            int newPos = realCenter - (realCenter % realSize) + currentPosition;
            if (viewPager.getCurrentItem() != newPos) {
                viewPager.setCurrentItem(newPos, false);
            }
        }

        //keep all slides loaded
        if (viewPager.getOffscreenPageLimit() != adapter.getRealItemCount()) {
            // Keeps every real slide built off screen; ViewPager2 rejects a limit of 0, hence the
            // floor of 1.
            viewPager.setOffscreenPageLimit(Math.max(realSize, 1));
        }

        // Rebinds the pages already created, so new gravity and content reach them.
        adapter.notifyDataSetChanged();

        SlidesData data = field != null ? field.getSlide() : null;

        //display balls
        boolean showBalls = data != null && data.isShowBalls();
        pageIndicator.setVisibility(showBalls ? View.VISIBLE : View.GONE);

        // Bullets fall back to black when the style has no primary color.
        int color = Color.BLACK;
        String colorRaw = field != null && field.getStyle() != null ? field.getStyle().getPrimaryColor() : null;
        if (!TextUtils.isEmpty(colorRaw)) {
            color = BelsatroUtil.color().hexToColor(colorRaw);
        }
        pageIndicator.setColor(color);

        //setup auto scroll interval
        scrollIntervalMs = data != null ? data.getDuration() : 0;
        // A duration of 0, which includes missing slide data, falls back to 3000.
        if(scrollIntervalMs == 0)
        {
            scrollIntervalMs = 3000;
        }
        scheduleAutoScroll();

        // Page count is set once the adapter holds the new slides.
        pageIndicator.setPageCount(adapter.getRealItemCount());
    }



    /**
     * Called by the window focus listener: losing focus stops auto scroll, and regaining it
     * restarts it if scheduleAutoScroll's conditions hold.
     */
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            viewPager.removeCallbacks(autoScrollTask);
        } else {
            scheduleAutoScroll();
        }
    }
}
