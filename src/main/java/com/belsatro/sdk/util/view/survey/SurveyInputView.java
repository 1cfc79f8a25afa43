/*
 * Hosts one survey field. update inflates a layout chosen by the input type and creates the
 * matching result holder, which then owns the widgets and builds the answer. Validation and answer
 * reads go through that holder. Each answer read also queues an asynchronous Realm write of the
 * answer. The parent style must be set before update, because update hands it to the newly created
 * holder.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public class SurveyInputView extends FrameLayout {
	private static final String TAG = "SurveyInputView";

	/**
	 * Set only by update, so it stays null until update meets a supported type; getFieldID,
	 * isInputFilledCorrectly and isRequired treat null as "no field".
	 */
	private BelsatroSurveyFieldResultHolder resultHolder;
	/**
	 * Only handed to the holder that update creates; setting it afterwards does not restyle an
	 * existing holder.
	 */
	private BelsatroStyle parentStyle;

	public SurveyInputView(Context context) {
		super(context);
	}

	public SurveyInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SurveyInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses Android's built-in email pattern, and matches() needs the whole string to fit, so
	 * leading or trailing spaces fail.
	 */
	private boolean verifyEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Builds a fresh answer from the holder and, when there is one, schedules copyToRealmOrUpdate
	 * asynchronously, so a stored answer with the same primary key is replaced; the caller gets
	 * the answer without waiting for the write.
	 */
	public SurveyAnswerData getAnswer() {
		SurveyAnswerData answerData = resultHolder.getAnswer();
		if (answerData == null) {
			return null;
		}
		BelsatroRealmHelper.transaction((realm) -> realm.copyToRealmOrUpdate(answerData)).runTransactionAsync();
		return answerData;
	}

	public String getFieldID() {
		if (resultHolder == null) {
			return null;
		}
		return resultHolder.getFieldID();
	}

	/**
	 * Returns true when the answer passes the check for its type, and shows that type's error
	 * message when it fails. Each getAnswer call here rebuilds the answer and queues another
	 * write. Types with no case, such as slider, phone_number and dropdown_list, pass whenever an
	 * answer exists.
	 */
	public boolean isInputFilledCorrectly() {
		if (resultHolder == null) {
			return false;
		}
		SurveyAnswerData answerData = getAnswer();
		if (answerData == null) {
			return false;
		}
		switch (answerData.getType()) {
			case "email":
				if (getAnswer().getValueString().isBlank()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_email_error_msg));
					return false;
				}
				if (!verifyEmail(getAnswer().getValueString())) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_invalid_email));
					return false;
				}
				break;
			case "toggle":
			case "checkbox":
				if (!getAnswer().isValueBoolean()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
					return false;
				}
				resultHolder.hideError();
				break;
			case "number":
				// Integer.MIN_VALUE marks an unset number
				if (getAnswer().getValueNumber() == -2.147483648E09) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
					return false;
				}
				break;
			case "text":
				if (getAnswer().getValueString().isBlank()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_field_error_msg));
					return false;
				}
			case "date":
				if (getAnswer().getValueString().isBlank()) {
					return false;
				}
				break;
			case "name":
				if (getAnswer().getValueString().isBlank()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_name_error_msg));
					return false;
				}
				break;
			case "multiple_choice":
				// An empty list means no option id is selected; hideError clears any message left
				// by an earlier failed check.
				if (getAnswer().getValues().isEmpty()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_multiple_choice_error_msg));
					return false;
				}
				resultHolder.hideError();
				break;
			case "image":
				if (getAnswer().getValues().isEmpty()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_image_error_msg));
					return false;
				}
				resultHolder.hideError();
				break;
			case "files":
				// Files answers are checked through getFiles, not the values list used by choice
				// and image fields.
				if (getAnswer().getFiles().isEmpty()) {
					resultHolder.showError(BelsatroSettings.getString(R.string.belsatro_survey_file_error_msg));
					return false;
				}
				resultHolder.hideError();
				break;
		}
		return true;
	}

	/**
	 * Reads the holder's isRequired flag directly; with no holder the field counts as optional.
	 */
	public boolean isRequired() {
		if (resultHolder != null) {
			return resultHolder.isRequired;
		}
		return false;
	}

	public void setParentStyle(BelsatroStyle style) {
		parentStyle = style;
	}

	/**
	 * Rebuilds the field from scratch. removeAllViews drops the old layout before the new one is
	 * inflated as a child of this view, where the holder looks up its widgets. A null field or
	 * input leaves the current content as it is. Checkbox and toggle share one holder class but
	 * use different layouts.
	 */
	public void update(String surveyKey, ArticleFieldData field) {
		if (field == null || field.getInput() == null) {
			return;
		}
		BelsatroInputData input = field.getInput();
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		removeAllViews();
		QLog.d(TAG, "%s", input.getType());
		switch (input.getType()) {
			case "number":
			case "phone_number":
			case "date":
			case "name":
			case "text":
			case "email":
				layoutInflater.inflate(R.layout.survey_field_edit_text, this, true);
				resultHolder = new SurveyTextFieldResultHolder(this, surveyKey);
				break;
			case "multiple_choice":
				layoutInflater.inflate(R.layout.survey_field_select_multiple, this, true);
				resultHolder = new SurveySelectMultipleFieldResultHolder(this, surveyKey);
				break;
			case "slider":
				layoutInflater.inflate(R.layout.survey_field_slider, this, true);
				resultHolder = new SurveySliderFieldResultHolder(this, surveyKey);
				break;
			case "image":
				layoutInflater.inflate(R.layout.survey_field_images, this, true);
				resultHolder = new SurveyImagesFieldResultHolder(this, surveyKey);
				break;
			case "files":
				layoutInflater.inflate(R.layout.survey_field_files, this, true);
				resultHolder = new SurveyFileResultHolder(this, surveyKey);
				break;
			case "toggle":
				layoutInflater.inflate(R.layout.survey_field_toggle, this, true);
				resultHolder = new SurveyBooleanResultHolder(this, surveyKey);
				break;
			case "checkbox":
				layoutInflater.inflate(R.layout.survey_field_checkbox, this, true);
				resultHolder = new SurveyBooleanResultHolder(this, surveyKey);
				break;
			case "dropdown_list":
				layoutInflater.inflate(R.layout.survey_field_multi_select, this, true);
				resultHolder = new SurveySelectOneResultHolder(this, surveyKey);
				break;
		}
		resultHolder.setParentStyle(this.parentStyle);
		resultHolder.update(field);
	}
}
