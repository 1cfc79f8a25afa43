/*
 * Backs a multiple-selection list whose rows show an image and a text value. Each holder reports a
 * tap to its MultiSelectListener, which is the adapter itself, and changes its look only when
 * onItemSelected accepts the new state. On every bind the holder is re-synced with the adapter's
 * own selection by item id. Colors come from static fields that setStyleEngine writes, so they are
 * shared by every instance of this adapter.
 */
package com.belsatro.sdk.activity.content.survey;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdapterItem;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

public class SurveySelectMultipleAdapter extends AdvancedAbstractAdapter {

    /**
     * Static, so the most recent setStyleEngine call on any instance decides the colors for all
     * holders; they stay 0 until that call is made.
     */
    public static int primaryColor, secondaryColor, textColor;

    public static class SelectMultipleVH extends RecyclerView.ViewHolder {

        private final BelsatroModifiableImageView image;
        private final TextView imageText;
        private final MultiSelectListener multiSelectListener;

        public SelectMultipleVH(@NonNull View itemView, MultiSelectListener multiSelectListener) {
            super(itemView);

            this.multiSelectListener = multiSelectListener;

            image = itemView.findViewById(R.id.select_multiple_row_image);
            imageText = itemView.findViewById(R.id.select_multiple_row_text);

            itemView.findViewById(R.id.select_multiple_row_button)
                    .setOnClickListener(onClick);

            image.setImageModifiers(2);
        }

        /**
         * Per-holder copy of the row's state; onBindRowHolder overwrites it from the adapter
         * whenever the holder is bound.
         */
        private boolean isSelected = false;

        private final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener decides on the toggle: when onItemSelected returns false, the state
                // and colors stay as they were.
                boolean nextState = !isSelected;

                SelectMultipleVH vh = SelectMultipleVH.this;
                MultiSelectListener listener = vh.multiSelectListener;

                if (listener != null && listener.onItemSelected(nextState, vh.getItemId()))
                    updateSelectedState(nextState);
            }
        };

        private void updateSelectedState(boolean selected) {
            isSelected = selected;

            itemView.getContext();

            // A selected row gets the primary background with white text, and an unselected one
            // the secondary background with the shared text color.
            int bgColor = isSelected ? primaryColor : secondaryColor;
            int textColor = isSelected ? Color.WHITE : SurveySelectMultipleAdapter.textColor;

            BelsatroUtil.view(itemView).changeViewBackgroundColor(true, bgColor, null);
            imageText.setTextColor(textColor);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup viewGroup, int viewType) {
        // The adapter passes itself as the MultiSelectListener, so each tap goes through its
        // onItemSelected.
        return new SelectMultipleVH(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.survey_select_multiple_row, viewGroup, false), this);
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder rowHolder, int position, Object data) {
        SelectMultipleVH vh = (SelectMultipleVH) rowHolder;
        BelsatroInputValueData item = (BelsatroInputValueData) data;

        // Selection is read from the adapter on every bind so that a recycled holder does not keep
        // the previous row's state.
        AdapterItem adapterItem = getAdapterItem(position);

        if(adapterItem != null)
            vh.updateSelectedState(isSelected(adapterItem.getID()));

        if(item != null) {
            item.getImageChooser().to(vh.image);
            vh.imageText.setText(item.getValue());
        }
    }

    public void setStyleEngine(StyleUtilEngine s) {

        if(s == null) {
            return;
        }

        // Defaults used when the style lacks a value: the dark green color resource for primary,
        // transparent for secondary and black for text.
        primaryColor = s.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_green_dark));
        secondaryColor = s.getSecondaryColor(Color.TRANSPARENT);
        textColor = s.getTextColor(Color.BLACK);
    }
}
