/*
 * Shows an inline contest grid. update reads the contest key from the field and passes it, with
 * the field's style, to the grid view, which is also the view the adapter styles.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingGridView;

/**
 * View holder for an inline contest grid article field.
 */
class ContestInlineGridVH extends ArticleFieldVH {

    public final BelsatroInlineVotingGridView gridView;

    public ContestInlineGridVH(View containerView) {
        super(containerView);
        this.gridView = containerView.findViewById(R.id.content_row_reaction_grid_view);
    }

    @Override
    public View getCentralView() {
        return gridView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        // A missing contest or an empty key leaves the grid with whatever content it had before,
        // which may be content from a recycled row.
        String contestId = fieldData.getContest() != null ? fieldData.getContest().getKey() : null;
        if (!CTextUtils.isEmpty(contestId)) {
            gridView.setContent(contestId, fieldData.getStyle());
        }
    }

}
