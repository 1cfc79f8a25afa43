/*
 * Backs a single-choice dropdown field with a Spinner whose adapter holds the option data.
 * updateInput creates the spinner and adapter and must run first. getAnswer stores the id of the
 * option at the spinner's selected position as a one-element list. onAnswerUpdate moves the
 * spinner back to the option whose id matches a stored answer.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.survey.SurveyMultiSelectAdapter;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

class SurveySelectOneResultHolder extends BelsatroSurveyFieldResultHolder {

	private SurveyMultiSelectAdapter adapter;
	private Spinner spinner;
	public SurveySelectOneResultHolder(View view, String surveyKey) {
		super(view, surveyKey);
	}

	@Override
	public SurveyAnswerData getAnswer() {
		SurveyAnswerData answer = new SurveyAnswerData();
		answer.setKey(surveyKey + fieldID);
		answer.setSurveyKey(surveyKey);
		answer.setFieldID(fieldID);
		answer.setType(fieldType);

		// If the adapter returns null for this position, no values list is set on the answer here.
		int pos = spinner.getSelectedItemPosition();
		BelsatroInputValueData inputValueData = adapter.getItem(pos);
		if (inputValueData != null) {
			RealmList<String> values = new RealmList<>();
			values.add(0, inputValueData.getId());
			answer.setValues(values);
		}
		return answer;
	}

	@Override
	public void showError(String error) {

	}

	@Override
	public void updateInput(View root, BelsatroInputData data) {
		spinner = root.findViewById(R.id.survey_field_multi_select_spinner);
		adapter = new SurveyMultiSelectAdapter(root.getContext());
		adapter.addAll(data.getValues());
		adapter.notifyDataSetChanged();
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Any selection event counts as answered for the required marker; the position is
				// not checked.
				updateIsRequiredImage(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	@Override
	public void setStyle(StyleUtilEngine styleEngine, View fontHolder) {
		if (styleEngine == null) {
			return;
		}
		adapter.setStyleEngine(styleEngine);
	}

	@Override
	public void onAnswerUpdate(SurveyAnswerData answerData) {
		if (answerData == null) {
			return;
		}
		RealmList<String> values = answerData.getValues();
		// Only an answer holding exactly one id is restored; an empty list or one with several ids
		// leaves the spinner as it is.
		if (values.size() != 1) {
			return;
		}
		String value = values.get(0);
		if (value == null) {
			return;
		}
		// Scans for the first option whose id equals the stored one, e.g. stored "b" with options
		// a, b, c selects position 1; with no match the selection is unchanged.
		for (int i = 0; i < adapter.getCount(); i++) {
			BelsatroInputValueData data = adapter.getItem(i);
			if (data == null) {
				continue;
			}
			if (data.getId().equals(value)) {
				spinner.setSelection(i);
				return;
			}
		}
	}
}
