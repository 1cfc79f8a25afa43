/*
 * Shows an inline contest voting view. On each update it resets the view's height to wrap content,
 * then passes the field's contest key and style to the view, but only when the key is non-empty.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingView;

/**
 * View holder for an inline contest article field.
 */
class ContestInlineVH extends ArticleFieldVH {

    public final BelsatroInlineVotingView votingView;

    public ContestInlineVH(View containerView) {
        super(containerView);
        this.votingView = containerView.findViewById(R.id.content_row_reaction_view);
    }

    @Override
    public View getCentralView() {
        return votingView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        // The height is reset on every bind, even when no contest key follows, so a recycled row
        // does not keep a fixed height.
        votingView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        String contestId = fieldData.getContest() != null ? fieldData.getContest().getKey() : null;
        if (!CTextUtils.isEmpty(contestId)) {
            votingView.setContent(contestId, fieldData.getStyle());
        }
    }

}
