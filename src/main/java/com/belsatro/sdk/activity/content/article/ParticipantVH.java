/*
 * Shows a contest participant. The holder's root view is the participant view, which the adapter
 * builds in code. On update it passes the field's style as parent style at level 2, then the
 * contest, the participant and the style's modifier.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;

class ParticipantVH extends ArticleFieldVH {

    public final BelsatroParticipantView participantView;

    public ParticipantVH(BelsatroParticipantView containerView) {
        super(containerView);
        participantView = containerView;
    }

    @Override
    public View getCentralView() {
        return participantView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        BelsatroStyle style = fieldData.getStyle();
        String itemModifier = style != null ? style.getModifier() : null;
        // The parent style is registered before update so that update can draw with it. A null
        // style gives a null modifier.
        participantView.addParentStyle(2, style);
        participantView.update(fieldData.getContest(), fieldData.getParticipant(), itemModifier);
    }

}
