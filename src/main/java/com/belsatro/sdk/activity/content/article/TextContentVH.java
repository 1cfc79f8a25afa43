/*
 * Binds an article text field by handing the whole field to the BelsatroTextView found as
 * text_content; that same view is exposed as the central view.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

class TextContentVH extends ArticleFieldVH {

    public final BelsatroTextView textContent;



    public TextContentVH(View view) {
        super(view);
        textContent = view.findViewById(R.id.text_content);
    }



    @Override
    public View getCentralView() {
        return textContent;
    }



    @Override
    public void update(ArticleFieldData field)
    {
        textContent.update(field);
    }
}
