package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

/**
 * Binds one survey question (an "input" article field) to the field layout that
 * {@link SurveyInputView} inflated, and turns what the user entered into a
 * {@link SurveyAnswerData} stored under surveyKey + fieldID.
 * <p>
 * {@link #update} takes the field id, the input type and whether an answer is required from the
 * field, shows the field's text in survey_field_title (when the layout has one), lets the subclass
 * set up its views (updateInput) and style (setStyle, the field style over the parent style), and
 * then hands a stored answer for the field, if any, to onAnswerUpdate. The required mark
 * (survey_field_required_image, when the layout has one) shows while a required field is not
 * filled in.
 */
public abstract class BelsatroSurveyFieldResultHolder {

    protected static final String TAG = "C-SurveyField";

    protected final View fieldView;
    protected final String surveyKey;
    protected String fieldID;
    protected String fieldType;
    protected boolean isRequired;

    private BelsatroStyle parentStyle;
    private StyleUtilEngine styleEngine;

    public BelsatroSurveyFieldResultHolder(View fieldView, String surveyKey) {
        this.fieldView = fieldView;
        this.surveyKey = surveyKey;
    }

    /**
     * Sets up the field's views for the input; runs before everything else of the subclass.
     */
    public abstract void updateInput(View fieldView, BelsatroInputData input);

    /**
     * Shows a stored answer.
     */
    public abstract void onAnswerUpdate(SurveyAnswerData answerData);

    /**
     * The answer as entered now.
     */
    public abstract SurveyAnswerData getAnswer();

    public abstract void showError(String error);

    public abstract void setStyle(StyleUtilEngine styleEngine, View fieldView);

    /**
     * Hides the layout's survey_field_error_text, if it has one.
     */
    public void hideError() {
        View errorText = fieldView.findViewById(R.id.survey_field_error_text);
        if (errorText != null) errorText.setVisibility(View.GONE);
    }

    public String getFieldID() {
        return fieldID;
    }

    /**
     * Style under the field's own style; set before update.
     */
    public void setParentStyle(BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
    }

    public void update(ArticleFieldData field) {
        BelsatroInputData input = field.getInput();
        fieldID = field.getId();
        fieldType = input.getType();
        isRequired = input.isRequired();

        TextView title = fieldView.findViewById(R.id.survey_field_title);
        if (title != null) {
            String text = field.getText();
            BelsatroUtil.text(title).html(text).setVisibility(CTextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        updateInput(fieldView, input);
        styleEngine = BelsatroUtil.style(field.getStyle()).addParentStyle(0, parentStyle);
        setStyle(styleEngine, fieldView);
        updateIsRequiredImage(false);

        final String answerKey = surveyKey + fieldID;
        BelsatroRealmHelper.read(realm -> {
            SurveyAnswerData stored = realm.where(SurveyAnswerData.class).equalTo("key", answerKey).findFirst();
            return stored != null ? realm.copyFromRealm(stored) : null;
        }).onResult(answer -> {
            if (answer != null) onAnswerUpdate(answer);
        }).runTransactionAsync();
    }

    /**
     * Gives the text view the field style's text colour, size and font (the app's normal font
     * when the style has none); unset values leave the view as it is.
     */
    protected void setTextStyle(TextView view) {
        if (view == null || styleEngine == null) return;
        BelsatroUtil.text(view)
                .setTextColor(styleEngine.getTextColor(view.getCurrentTextColor()))
                .setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
        int textSize = styleEngine.getTextSize(0);
        if (textSize > 0) BelsatroUtil.text(view).setTextSizeSp(textSize);
    }

    /**
     * @param filled whether the field holds an answer now
     */
    protected void updateIsRequiredImage(boolean filled) {
        View image = fieldView.findViewById(R.id.survey_field_required_image);
        if (image != null) image.setVisibility(isRequired && !filled ? View.VISIBLE : View.GONE);
    }
}
