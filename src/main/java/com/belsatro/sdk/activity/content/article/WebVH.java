/*
 * Binds an article web field by passing its web content to the embed view looked up in the item
 * layout. The transparent background is set once in the constructor, not on each update.
 */
package com.belsatro.sdk.activity.content.article;

import android.graphics.Color;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

class WebVH extends ArticleFieldVH {

    public final BelsatroWebEmbedView webEmbedView;



    public WebVH(View view) {
        super(view);
        webEmbedView = view.findViewById(R.id.belsatro_web_content_web_embed_view);
        webEmbedView.setBackgroundColor(Color.TRANSPARENT);
    }



    @Override
    public View getCentralView() {
        return webEmbedView;
    }



    @Override
    public void update(ArticleFieldData field)
    {
        BelsatroWebContent data = field.getWebData();
        webEmbedView.update(data);
    }
}
