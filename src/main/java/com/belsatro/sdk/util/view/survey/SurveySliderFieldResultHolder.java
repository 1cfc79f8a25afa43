/*
 * Backs a slider survey field: a SeekBar whose progress is the numeric answer, a text view that
 * echoes the progress, and a text view for errors. updateInput binds the widgets and must run
 * before the other methods. The listener keeps the echo text and the required marker in step with
 * every progress change, including changes made by onAnswerUpdate.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

class SurveySliderFieldResultHolder extends BelsatroSurveyFieldResultHolder {

	private SeekBar seekBar;
	private TextView progressValue;
	private TextView errorHolder;
	public SurveySliderFieldResultHolder(View view, String key) {
		super(view, key);
	}

	@Override
	public void hideError() {
		errorHolder.setError(null);
	}

	@Override
	public SurveyAnswerData getAnswer() {
		SurveyAnswerData answer = new SurveyAnswerData();
		answer.setKey(surveyKey + fieldID);
		answer.setSurveyKey(surveyKey);
		answer.setFieldID(fieldID);
		answer.setType(fieldType);
		// Progress is an int from 0 up to the max set in updateInput, and it is stored as the
		// answer's number value.
		answer.setValueNumber(seekBar.getProgress());
		return answer;
	}

	@Override
	public void showError(String error) {
		errorHolder.setError(error);
	}

	@Override
	public void updateInput(View root, BelsatroInputData data) {
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressValue.setText(String.valueOf(progress));
				// Progress 0 counts as unanswered, so a slider left at zero does not satisfy the
				// required marker.
				updateIsRequiredImage(progress != 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};
		// progressValue is looked up before setMax runs, because setMax may lower the progress and
		// fire the listener, which writes to progressValue.
		progressValue = root.findViewById(R.id.survey_field_progress_value);
		errorHolder = root.findViewById(R.id.survey_field_error_text);
		seekBar = root.findViewById(R.id.survey_field_slider);
		seekBar.setOnSeekBarChangeListener(listener);
		seekBar.setMax(data.getMax());
		// Shows the starting progress, since the listener fires only on a change.
		progressValue.setText(String.valueOf(seekBar.getProgress()));
		BelsatroUtil.accessibility(seekBar).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_survey_slider_updated));
	}

	@Override
	public void setStyle(StyleUtilEngine styleEngine, View fontHolder) {
		if (styleEngine == null) {
			return;
		}
		// Applies the holder's text style to the value text, and applies the normal app font,
		// resolved through the style engine, to the font holder group.
		setTextStyle(progressValue);
		BelsatroFontUtil.getInstance().setGroupFont(fontHolder, styleEngine.getFontKey(
			BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
	}

	@Override
	public void onAnswerUpdate(SurveyAnswerData answerData) {
		if (answerData == null) {
			return;
		}
		// The stored double is truncated to an int, e.g. 7.9 becomes 7; a changed progress fires
		// the listener, which refreshes the text and the marker.
		seekBar.setProgress((int) answerData.getValueNumber());
	}
}
