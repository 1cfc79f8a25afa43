package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.content.article.ArticleFieldVH;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * Article row of an "input" field (a survey question): it shows the field through the
 * {@link SurveyInputView} of its layout (belsatro_article_input_field: the root or a view inside
 * it), with answers stored under the survey key.
 */
public class BelsatroArticleInputVH extends ArticleFieldVH {

    private final SurveyInputView inputView;
    private final String surveyKey;

    public BelsatroArticleInputVH(View containerView, String surveyKey, BelsatroStyle parentStyle) {
        super(containerView);
        this.surveyKey = surveyKey;
        this.inputView = findInputView(containerView);
        inputView.setParentStyle(parentStyle);
    }

    @Override
    public View getCentralView() {
        return inputView;
    }

    @Override
    public void update(ArticleFieldData fieldData) {
        inputView.update(surveyKey, fieldData);
    }

    private static SurveyInputView findInputView(View view) {
        if (view instanceof SurveyInputView) return (SurveyInputView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurveyInputView found = findInputView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
