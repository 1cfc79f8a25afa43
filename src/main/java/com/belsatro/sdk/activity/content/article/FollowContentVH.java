/*
 * Shows a topic follow button. update passes the field's follow data and style to the button. This
 * is the one row type for which the adapter skips the rounded background.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.view.follow.TopicFollowButton;

/**
 * View holder for a topic follow article field.
 */
class FollowContentVH extends ArticleFieldVH {

    public final TopicFollowButton followButton;

    public FollowContentVH(View containerView) {
        super(containerView);
        this.followButton = containerView.findViewById(R.id.follow_content);
    }

    @Override
    public View getCentralView() {
        return followButton;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        // The follow data and style are forwarded as they are; this holder does no null checks of
        // its own.
        followButton.update(fieldData.getFollow(), fieldData.getStyle());
    }

}
