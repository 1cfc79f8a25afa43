/*
 * Shows the child fields of one article field stacked in a FrameLayout, with one sub-holder per
 * child that is reused across updates. update walks the children in order. For each index,
 * updateSubHolder either rebinds the holder already there or creates one through the shared
 * adapter and swaps its view into the same index of the container. removeExtraHolders then trims
 * holders and views past the new child count, which keeps the holders list and the container's
 * children index-aligned.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays {@link ArticleFieldData#getFields()} in FrameLayout.
 */
class RelativeStackVH extends ArticleFieldVH {

    public final BelsatroArticleAdapter adapter;

    /**
     * Sub-holders by child index; entry k belongs to child view k of the container.
     */
    public final ArrayList<ArticleFieldVH> holders = new ArrayList<>();

    public final FrameLayout container;



    public RelativeStackVH(BelsatroArticleAdapter adapter, FrameLayout view) {
        super(view);
        this.adapter = adapter;
        this.container = view;
    }



    @Override
    public View getCentralView() {
        return itemView;
    }



    /**
     * Drops every holder and child view from index i to the end. i never changes, so the loop
     * keeps deleting index i until the list is exactly i long. For example, 5 holders and an
     * update with 3 children remove holders 3 and 4 and views 3 and 4.
     */
    public void removeExtraHolders(int i) {
        for(; i < holders.size() ; ) {
            holders.remove(i);
        }

        if(i >= container.getChildCount()) {
            return;
        }

        container.removeViews(i, container.getChildCount() - i);
    }



    @Override
    public void update(ArticleFieldData collection) {
        List<ArticleFieldData> fields = collection.getFields();
        int i = 0;
        // A null child makes updateSubHolder return null without touching holders or views at that
        // index.
        for( ; fields != null && i < fields.size() ; i++) {
            ArticleFieldData field = fields.get(i);

            updateSubHolder(field, i);
        }
        //remove extra views
        removeExtraHolders(fields == null ? 0 : fields.size());
    }



    /**
     * Fully updates sub-holder as if it would be item on {@link RecyclerView}
     * @param field data
     * @param position on {@link FrameLayout}
     * @return {@link ArticleFieldVH} for data or null
     */
    @Nullable
    public ArticleFieldVH updateSubHolder(ArticleFieldData field, int position) {
        if(field == null)
        {
            return null;
        }

        //try to get existing
        ArticleFieldVH holder = null;
        if(holders.size() > position)
        {
            ArticleFieldVH old = holders.get(position);
            Object oldViewType = old.itemView.getTag(R.string.article_field_type);
            // An old holder is reused only if it is recyclable and the field type tagged on its
            // view equals the new field's type; any other case builds a replacement.
            if (old.isRecyclable() && oldViewType != null && oldViewType.toString().equals(field.getType())) {
                holder = old;
            }
        }

        //if not found create new
        if(holder == null)
        {
            holder = adapter.createViewHolder(container, BelsatroArticleAdapter.getViewType(field));
            holder.itemView.setTag(R.string.article_field_type, field.getType());

            if(holders.size() > position)
            {
                holders.set(position, holder);
            }
            else
            {
                holders.add(holder);
            }

            //replace the old view at this position
            if(container.getChildCount() > position)
            {
                container.removeViewAt(position);
            }

            //add new one
            container.addView(holder.itemView, position);
        }

        //update
        adapter.bindViewHolder(holder, field);
        // Sizes each child from its own style, passing WRAP_CONTENT as the width and height
        // fallback.
        BelsatroUtil.view(holder.itemView).setViewSize(field.getStyle(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return holder;
    }
}
