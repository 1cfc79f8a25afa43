/*
 * Backs a multiple-choice survey field with a horizontal RecyclerView of options, whose adapter
 * tracks the selected set. updateInput fills the adapter and looks up the widgets, so every other
 * method depends on it having run. getAnswer turns the current selection into a list of option
 * ids, and onAnswerUpdate replays a stored list back into the adapter.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.survey.SurveySelectMultipleAdapter;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.util.Set;

class SurveySelectMultipleFieldResultHolder extends BelsatroSurveyFieldResultHolder {

	private SurveySelectMultipleAdapter adapter;
	private TextView errorHolder;
	public SurveySelectMultipleFieldResultHolder(View view, String surveyKey) {
		super(view, surveyKey);
	}

	/**
	 * Yields one option id per selected item, whatever order the adapter's set iterates in.
	 */
	private RealmList<String> getValues() {
		RealmList<String> values = new RealmList<>();
		for (BelsatroInputValueData data : (Set<BelsatroInputValueData>) adapter.getSelected()) {
			values.add(data.getId());
		}
		return values;
	}

	@Override
	public void hideError() {
		errorHolder.setError(null);
	}

	@Override
	public SurveyAnswerData getAnswer() {
		SurveyAnswerData answer = new SurveyAnswerData();
		// The key is the survey key followed by the field id, e.g. "s1" and "f2" give "s1f2", the
		// same scheme the other holders use.
		answer.setKey(surveyKey + fieldID);
		answer.setSurveyKey(surveyKey);
		answer.setFieldID(fieldID);
		answer.setType(fieldType);
		answer.setValues(getValues());
		return answer;
	}

	@Override
	public void showError(String error) {
		errorHolder.setError(error);
	}

	@Override
	public void updateInput(View root, BelsatroInputData data) {
		adapter = new SurveySelectMultipleAdapter();
		for (BelsatroInputValueData valueData : data.getValues()) {
			adapter.add(valueData.getId(), valueData);
		}
		// A max of zero or more caps the selection at that count; a negative max passes null to
		// the adapter instead.
		if (data.getMax() >= 0) {
			adapter.setMaxSelectCount(data.getMax());
		} else {
			adapter.setMaxSelectCount(null);
		}
		RecyclerView recyclerView = root.findViewById(R.id.survey_field_select_multiple_recycler);
		errorHolder = root.findViewById(R.id.survey_text_error_field);
		recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
		// After every selection change the required marker shows whether anything is still
		// selected; the listener always returns true.
		adapter.setSelectListener((selected, id) -> {
			updateIsRequiredImage(!adapter.getSelected().isEmpty());
			return true;
		});
		recyclerView.setAdapter(adapter);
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
		// Each stored id is mapped to the adapter's item id and marked selected; nothing here
		// deselects earlier choices, and notifyDataSetChanged then redraws the list.
		for (String id : answerData.getValues()) {
			adapter.onItemSelected(true, adapter.getItemIdForStringId(id));
		}
		updateIsRequiredImage(!adapter.getSelected().isEmpty());
		adapter.notifyDataSetChanged();
	}
}
