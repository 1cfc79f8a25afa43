/*
 * Feeds slides to a ViewPager2 as an endlessly looping list. With more than one slide it reports
 * Integer.MAX_VALUE items and maps every position back to a slide by taking it modulo the real
 * count. Holders created for the pager are wrapped in a full-size FrameLayout so the content can
 * be placed by the adapter's gravity. Slides without their own navigation forward taps to a parent
 * view.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.activity.content.article.ArticleFieldVH;
import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.lang.ref.WeakReference;

class SlidesStackAdapter extends BelsatroArticleAdapter {

    /**
     * Upper bound that SlidesStackVH applies to the item count when choosing the middle position
     * of the looped list.
     */
    public static final int VIEW_PAGER_2_SCROLL_NEXT_LIMIT = 1491308;

    public int gravity = Gravity.CENTER;

    /**
     * Held weakly, so the adapter does not keep the parent view reachable.
     */
    public WeakReference<View> parentView;



    public SlidesStackAdapter() {
    }



    @NonNull
    @Override
    public final ArticleFieldVH createViewHolder(@NonNull ViewGroup parent, String type) {
        // ViewPager2 builds its pages inside its inner RecyclerView, so that parent is matched as
        // well as the pager itself; other parents get the plain holder.
        ArticleFieldVH vh = super.createViewHolder(parent, type);
        //wrap slides that are placed directly into a ViewPager2
        if(parent instanceof ViewPager2 ||
                (parent instanceof RecyclerView && parent.getParent() instanceof ViewPager2))
        {
            FrameLayout wrapper = new FrameLayout(parent.getContext());
            return new SlidesStackItemVH(wrapper, vh);
        }
        else {
            return vh;
        }
    }



    @Override
    public final void bindViewHolder(@NonNull ArticleFieldVH holder, ArticleFieldData data) {
        if(holder instanceof SlidesStackItemVH)
        {
            SlidesStackItemVH wrapper = (SlidesStackItemVH) holder;
            // The cast relies on SlidesStackItemVH adding the content view with
            // FrameLayout.LayoutParams.
            ViewGroup.LayoutParams lp = wrapper.contentHolder.itemView.getLayoutParams();
            if(lp != null) {
                ((FrameLayout.LayoutParams) lp).gravity = gravity;
            }
            super.bindViewHolder(wrapper.contentHolder, data);
            // Content is sized from its style with MATCH_PARENT as the fallback on both sides, so
            // by default it fills the page.
            BelsatroUtil.view(wrapper.contentHolder.itemView).setViewSize(data.getStyle(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else
        {
            super.bindViewHolder(holder, data);
        }
        // Slides with their own navigation keep their own click handling; the rest get a ripple
        // and pass the click on to the parent view.
        if (data.getNavigation() == null) {
            BelsatroUtil.view(holder.itemView).setupRippleForeground(data.getStyle());
            holder.itemView.setOnClickListener((v) -> {
                View parent = parentView.get();
                parent.performClick();
            });
        }
    }



    @Override
    public int getItemCount() {
        int realItems = getRealItemCount();
        // Zero or one slide is reported as is, with no looping.
        return realItems > 1 ? Integer.MAX_VALUE : realItems;
    }

    // The pager loops over the slides: its position p shows slide p modulo their count.
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position % getRealItemCount());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position % getRealItemCount());
    }



    public SlidesStackAdapter setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public void setParentView(View parentView) {
        this.parentView = new WeakReference<>(parentView);
    }



}
