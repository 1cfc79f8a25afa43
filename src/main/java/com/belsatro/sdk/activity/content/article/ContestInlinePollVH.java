/*
 * Shows an inline contest poll. update passes the field's contest key and style to the poll view,
 * which is also the view the adapter styles.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingPollView;

/**
 * View holder for an inline contest poll article field.
 */
class ContestInlinePollVH extends ArticleFieldVH {

    public final BelsatroInlineVotingPollView pollView;

    public ContestInlinePollVH(View containerView) {
        super(containerView);
        this.pollView = containerView.findViewById(R.id.content_row_reaction_poll_view);
    }

    @Override
    public View getCentralView() {
        return pollView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        // A missing contest or an empty key skips setContent, so a recycled holder keeps its
        // earlier poll content.
        String contestId = fieldData.getContest() != null ? fieldData.getContest().getKey() : null;
        if (!CTextUtils.isEmpty(contestId)) {
            pollView.setContent(contestId, fieldData.getStyle());
        }
    }

}
