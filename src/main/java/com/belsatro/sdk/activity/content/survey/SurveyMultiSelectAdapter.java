/*
 * Adapts survey input values for a dropdown. getView inflates or reuses a row, hides its divider
 * and sets the value text with the style engine's color and font, while getDropDownView builds the
 * same row and then shows the divider and forces black text. setStyleEngine must be called with a
 * non-null engine before any non-null item is bound, because getView reads styleEngine.
 */
package com.belsatro.sdk.activity.content.survey;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public class SurveyMultiSelectAdapter extends ArrayAdapter<BelsatroInputValueData> {

    /**
     * Only points at the text view of the row bound most recently, since every bind overwrites it.
     */
    public TextView valueText;
    public StyleUtilEngine styleEngine;

    public SurveyMultiSelectAdapter(Context context) {
        super(context, R.layout.survey_field_value_row);
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses getView for content and style, then changes just the divider and the text color
        // for the open list.
        View v = getView(position, convertView, parent);
        v.findViewById(R.id.survey_field_value_row_divider).setVisibility(View.VISIBLE);

        valueText = v.findViewById(R.id.survey_field_value_row_text);
        valueText.setTextColor(Color.BLACK);

        return v;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_field_value_row, parent, false);
        }

        convertView.findViewById(R.id.survey_field_value_row_divider).setVisibility(View.GONE);

        valueText = convertView.findViewById(R.id.survey_field_value_row_text);
        BelsatroInputValueData item = getItem(position);

        if(item != null) {
            valueText.setText(item.getValue());
            BelsatroUtil.text(valueText).setTextColor(styleEngine.getTextColor()).setFont(styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
        }
        return convertView;
    }

    /**
     * A null engine is ignored, so the engine set earlier stays in use.
     */
    public void setStyleEngine(final StyleUtilEngine mStyleEngine) {
        if(mStyleEngine == null) {
            return;
        }
        this.styleEngine = mStyleEngine;
    }
}
