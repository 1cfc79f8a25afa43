/*
 * Binds a boolean survey field to its compound button. updateInput must run first: it finds the
 * button and the optional error text in the field's view, and it wires the checked listener. After
 * that, onAnswerUpdate puts a saved answer into the button, and getAnswer reads the checked state
 * back into a new SurveyAnswerData. showError and hideError use the error text when the layout has
 * one, and the button's own error otherwise.
 */
package com.belsatro.sdk.util.view.survey;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

/**
 * A "toggle" or "checkbox" survey field: the answer is whether survey_field_boolean (a
 * switch or a check box) is checked. Checking it clears a shown error.
 */
class SurveyBooleanResultHolder extends BelsatroSurveyFieldResultHolder {

    /**
     * Only updateInput sets this, so onAnswerUpdate, getAnswer and setStyle must run after
     * updateInput.
     */
    private CompoundButton button;
    /**
     * This may stay null when the field's layout has no error text view.
     */
    private TextView errorText;

    SurveyBooleanResultHolder(View fieldView, String surveyKey) {
        super(fieldView, surveyKey);
    }

    @Override
    public void updateInput(View fieldView, BelsatroInputData input) {
        button = fieldView.findViewById(R.id.survey_field_boolean);
        errorText = fieldView.findViewById(R.id.survey_field_error_text);
        // The hint becomes the button's label; an empty hint keeps the label from the layout.
        if (!CTextUtils.isEmpty(input.getHint())) button.setText(input.getHint());
        button.setOnCheckedChangeListener((view, checked) -> {
            updateIsRequiredImage(checked);
            // Unchecking never shows an error here; validation does that through showError.
            if (checked) hideError();
        });
        // Starts the field with no error, also when the view is bound again.
        hideError();
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        // A null answer leaves the button as it is. A saved answer sets it, and that also fires
        // the listener above.
        if (answerData != null) button.setChecked(answerData.isValueBoolean());
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData answer = new SurveyAnswerData();
        // The key is surveyKey followed by fieldID, so "quiz" and 3 give "quiz3".
        answer.setKey(surveyKey + fieldID);
        answer.setSurveyKey(surveyKey);
        answer.setFieldID(fieldID);
        answer.setType(fieldType);
        answer.setValueBoolean(button.isChecked());
        return answer;
    }

    @Override
    public void showError(String error) {
        if (errorText != null) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else {
            // With no error text view, the error is shown on the button itself.
            button.setError(error);
        }
    }

    @Override
    public void hideError() {
        if (errorText != null) errorText.setVisibility(View.GONE);
        // Both null checks let this run before updateInput has found the views.
        if (button != null) button.setError(null);
    }

    @Override
    public void setStyle(StyleUtilEngine styleEngine, View fieldView) {
        // A null engine keeps the layout's colours and font.
        if (styleEngine == null) return;
        button.setTextColor(styleEngine.getTextColor(Color.BLACK));
        BelsatroFontUtil.getInstance().setGroupFont(fieldView, styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
    }
}
