/*
 * Wraps one slide holder in a FrameLayout that fills the pager page, as ViewPager2 requires of its
 * pages, and centers the slide inside it. SlidesStackAdapter later overrides that gravity and the
 * slide's size on each bind.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belsatro.sdk.activity.content.article.ArticleFieldVH;

class SlidesStackItemVH extends ArticleFieldVH {

    public final ArticleFieldVH contentHolder;



    public SlidesStackItemVH(FrameLayout view, ArticleFieldVH contentHolder) {
        super(view);

        this.contentHolder = contentHolder;

        //set self parameters
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //wrap
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        view.addView(contentHolder.itemView, lp);
    }



    @Override
    public View getCentralView() {
        // Delegates to the wrapped slide, so callers get the content's view rather than the
        // wrapper.
        return contentHolder.getCentralView();
    }
}
