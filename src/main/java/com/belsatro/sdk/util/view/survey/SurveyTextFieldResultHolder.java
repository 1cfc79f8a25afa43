/*
 * Drives one text-style survey field: updateInput must run first, because it binds the EditText,
 * stores the regex and error text, sets the keyboard type from fieldType, and wires either a date
 * picker or a live validating text watcher. Later calls (onAnswerUpdate, getAnswer, showError,
 * setStyle) all work on that bound EditText. Date and birthday fields keep the picked date in the
 * calendar field and only show a formatted copy in the text box. getAnswer validates the current
 * text, shows any error on the field, and always returns a SurveyAnswerData built from the text, a
 * parsed number or the picked date.
 */
package com.belsatro.sdk.util.view.survey;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.Calendar;
import java.util.Date;

class SurveyTextFieldResultHolder extends BelsatroSurveyFieldResultHolder {

    private static final String TAG = "SurveyTextResult";
    private EditText editText;
    private String regex, regexErrorText;
    private Calendar calendar;
    /**
     * Start date offered by the picker while nothing has been picked; it is today unless
     * autoFillBirthYear replaces it with the profile's birth date.
     */
    private final Calendar datePickerInitialCal = BelsatroUtil.time().getCalendarNow();

    public SurveyTextFieldResultHolder(View itemView, String type) {
        super(itemView, type);
    }

    /**
     * The profile is read asynchronously, so if the picker opens before the result arrives it
     * still starts on today.
     */
    private void autoFillBirthYear(){
        // Check if profile is available to autofill birth date
        BelsatroRealmHelper.read(db -> BelsatroSettings.user().getMyProfile(db))
            .onResult(profile -> {
                if(profile != null){
                    Date birthDate = profile.getYearOfBirth();
                    if (birthDate != null) {
                        datePickerInitialCal.setTime(birthDate);
                    }
                }
            }).runTransactionAsync();
    }

    private boolean isDatePicker(){
        return "birthday".equals(fieldType) || "date".equals(fieldType);
    }

    private void onSelectBirthdayClick(View view){
        // Reopening the picker starts on the date already chosen; before any choice it falls back
        // to the initial calendar.
        final Calendar selectCal = (calendar != null) ? calendar : datePickerInitialCal;
        DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), R.style.BelsatroDialog, (datePicker, year, month, day) -> {
            // A fresh instance keeps the current time of day; only year, month and day come from
            // the picker.
            calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            setDateText();
        }, selectCal.get(Calendar.YEAR), selectCal.get(Calendar.MONTH), selectCal.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current time.
        datePickerDialog.getDatePicker().setMaxDate(BelsatroUtil.time().getMsNow()); // Prevent selecting future dates
        datePickerDialog.show();
    }

    /**
     * Does nothing until a date has been chosen or loaded; a set date also marks the required
     * indicator as satisfied.
     */
    private void setDateText(){
        if(calendar == null) return;
        updateIsRequiredImage(true);
        editText.setText(BelsatroUtil.time().formatUiBirthday(calendar.getTime()));
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData){
        if(answerData == null || fieldType == null) return;
        switch (fieldType) {
            case "number": {
                // The stored double is truncated for display, so 3.7 shows as "3".
                editText.setText(String.valueOf((int) answerData.getValueNumber()));
                break;
            }
            case "date":
            case "birthday": {
                updateDate(answerData);
                break;
            }
            default: {
                editText.setText(answerData.getValueString());
                break;
            }
        }
    }

    private void updateDate(SurveyAnswerData answerData){
        if(answerData == null) return;
        // The calendar is reset even for an empty value, so afterwards only the empty text, not a
        // null calendar, flags a missing required date.
        calendar = Calendar.getInstance();
        if(!answerData.getValueString().isEmpty()) {
            Date date = BelsatroUtil.time().stringToDate(answerData.getValueString());
            calendar.setTime(date);
            setDateText();
        } else editText.setText("");
    }

    @Override
    public SurveyAnswerData getAnswer() {

        String editTextStr = editText.getText().toString();
        // Clears an old error before validating, so a field that now passes shows no stale
        // message.
        editText.setError(null); // Clear error from field if found

        // The regex is checked first, so text that fails it shows regexErrorText instead of the
        // required message; neither check runs for optional fields.
        if(isRequired) {
            if (regex != null && !TextUtils.isEmpty(regex) && !BelsatroUtil.text().isRegexValid(regex, editTextStr)) {
                editText.setError(regexErrorText);
            } else if (TextUtils.isEmpty(editTextStr) || (isDatePicker() && calendar == null)) {
                editText.setError(BelsatroSettings.getString(R.string.belsatro_survey_this_field_is_required));
            }
        }

        // The answer is built even when an error was just shown on the field.
        SurveyAnswerData surveyAnswerData = new SurveyAnswerData();
        // The key is the plain concatenation of survey key and field ID.
        surveyAnswerData.setKey(surveyKey + fieldID);
        surveyAnswerData.setSurveyKey(surveyKey);
        surveyAnswerData.setFieldID(fieldID);
        surveyAnswerData.setType(fieldType);

        // Set number if input type is number
        if (editText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
            // Text that cannot be parsed leaves this marker value. For empty text the 0.0 below
            // stands, because parsing the empty string then throws and is caught.
            double value = Integer.MIN_VALUE;
            try {
                if (CTextUtils.isEmpty(editTextStr)) value = 0.0;
                value = Double.parseDouble(editTextStr);
            } catch (NumberFormatException e) {
                QLog.w(e, TAG, "Error getting number value from survey answer");
            }
            surveyAnswerData.setValueNumber(value);
        } else if(isDatePicker() && calendar != null) {
            if(!editText.getText().toString().isEmpty()) {
                // Stores the picked date in year-month-day form, not the display text.
                surveyAnswerData.setValueString(BelsatroUtil.time().yMDFormat(calendar.getTime()));
            } else surveyAnswerData.setValueString(editTextStr); // Set valid empty
        } else { // Default is set to string
            surveyAnswerData.setValueString(editTextStr);
        }

        return surveyAnswerData;
    }

    @Override
    public void showError(String e) {
        editText.setError(e); // Show error in layout
    }

    @Override
    public void setStyle(@Nullable StyleUtilEngine styleUtilEngine, View view){
        // With no style engine the field keeps its layout defaults.
        if (styleUtilEngine == null) return;

        // Black is passed as the fallback colour.
        int textColor = styleUtilEngine.getTextColor(Color.BLACK);
        editText.setTextColor(textColor);

        String fontKey = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);
        BelsatroFontUtil.getInstance().setGroupFont(view, styleUtilEngine.getFontKey(fontKey));
    }

    @Override
    public void updateInput(View view, BelsatroInputData inputData) {

        // Without a field type nothing is bound and editText stays unset.
        if (CTextUtils.isEmpty(fieldType)) {
            QLog.w(TAG, "Field[%s] input type is null", fieldID);
            return;
        }

        QLog.d(TAG, "field[%s] isIs_required[%s] type[%s]",
            fieldID,
            inputData.isRequired(),
            inputData.getType()
        );

        editText = view.findViewById(R.id.survey_field_edit_text);
        // An empty regex is stored as null, so later checks treat it as no rule.
        regex = !TextUtils.isEmpty(inputData.getRegex()) ? inputData.getRegex() : null;
        regexErrorText = inputData.getRegexErrorText();
        if(!CTextUtils.isEmpty(inputData.getHint())){
            editText.setHint(inputData.getHint());
        }
        // Only "number" gets TYPE_CLASS_NUMBER, which is the exact value getAnswer tests to decide
        // on numeric parsing.
        switch (fieldType){
            case "number": editText.setInputType(InputType.TYPE_CLASS_NUMBER); break;
            case "phone_number": editText.setInputType(InputType.TYPE_CLASS_PHONE); break;
            case "email": editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT); break;
            default: editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); break;
        }

        if (isDatePicker()) {
            editText.setOnClickListener(this::onSelectBirthdayClick);
            // Not focusable, so tapping opens the date dialog and no keyboard appears.
            editText.setFocusable(false);
            editText.setClickable(true);
            autoFillBirthYear();
        } else {
            editText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Unlike getAnswer, the regex is checked on every change whether or not the
                    // field is required; an optional empty field with no regex passes.
                    if (regex == null || TextUtils.isEmpty(regex) || BelsatroUtil.text().isRegexValid(regex, s.toString())) {
                        if (!isRequired || !TextUtils.isEmpty(s)) {
                            updateIsRequiredImage(true);
                            editText.setError(null); // Clear error from field if found
                        } else {
                            updateIsRequiredImage(false);
                            editText.setError(BelsatroSettings.getString(R.string.belsatro_survey_this_field_is_required));
                        }
                    } else { // Regex did not fit
                        updateIsRequiredImage(false);
                        editText.setError(regexErrorText);
                    }
                }

                @Override public void afterTextChanged(Editable s) {
                }
            });
        }

    }
}
