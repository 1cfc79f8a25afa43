/*
 * Base view holder for one article field. The adapter calls setSize to size the whole item view
 * and applies its shared styling to whatever getCentralView returns. It then calls update, which a
 * subclass overrides to fill in its own content.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class ArticleFieldVH extends RecyclerView.ViewHolder {

    /**
     * Written by the adapter both when the holder is created and on every bind, so it follows the
     * latest updateContent call.
     */
    private boolean thumbnail;

    public ArticleFieldVH(View containerView) {
        super(containerView);
    }

    public abstract View getCentralView();

    public boolean isThumbnail() {
        return thumbnail;
    }

    public void setSize(BelsatroStyle style) {
        BelsatroUtil.view(itemView).setViewSize(style);
    }

    public void setThumbnail(boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Does nothing by default, so a subclass that does not override it shows only the styling the
     * adapter applied.
     */
    public void update(ArticleFieldData fieldData) {

    }

}
