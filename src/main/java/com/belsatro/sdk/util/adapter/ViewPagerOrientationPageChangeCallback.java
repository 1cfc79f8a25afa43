package com.belsatro.sdk.util.adapter;

import android.view.ViewParent;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Keeps a swipe in the pager's own orientation: while the pager is dragged or settling, its
 * parents may not take the touch over (a pager inside another pager, a scroll view or a bottom
 * sheet), and once the pager is idle they may again.
 */
public class ViewPagerOrientationPageChangeCallback extends ViewPager2.OnPageChangeCallback {

    private final ViewPager2 pager;

    private ViewPagerOrientationPageChangeCallback(ViewPager2 pager) {
        this.pager = pager;
    }

    /**
     * Registers the callback on the pager.
     */
    public static void attach(ViewPager2 pager) {
        pager.registerOnPageChangeCallback(new ViewPagerOrientationPageChangeCallback(pager));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ViewParent parent = pager.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(state != ViewPager2.SCROLL_STATE_IDLE);
        }
    }
}
