/*
 * Survey field for choosing images through the content picker and returning their keys as the
 * answer. updateInput builds the view wiring, the adapter and a pick listener registered under
 * fieldID.hashCode(). Until it runs, imageAdapter and errorMessageField are null, so other methods
 * depend on it running first. Picked keys arrive through the PickImageListener callbacks, are
 * looked up in Realm asynchronously, and unmanaged copies are inserted at the front of the
 * adapter. Upload start and failure callbacks toggle the adapter's loading state.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class SurveyImagesFieldResultHolder extends BelsatroSurveyFieldResultHolder implements PickImageListener {

    /**
     * Set from the input's max. A value of 1 switches the picker to single selection.
     */
    private int maxImages;
    private ImageRecyclerAdapter imageAdapter;
    private TextView errorMessageField;

    public SurveyImagesFieldResultHolder(View fieldView, String surveyKey) {
        super(fieldView, surveyKey);
    }

    @Override
    public void updateInput(View fieldView, BelsatroInputData input) {
        this.maxImages = input.getMax();

        errorMessageField = fieldView.findViewById(R.id.survey_field_error_text);
        errorMessageField.setVisibility(View.GONE);

        ImageView addButton = fieldView.findViewById(R.id.survey_field_image_add_button_icon);
        addButton.setOnClickListener(v -> {
            // Keys currently listed are passed to the picker as its pre-selection. Slots whose
            // item is null stay null.
            String[] keys = new String[imageAdapter.getRowCount()];
            for (int i = 0; i < imageAdapter.getRealItemCount(); i++) {
                final BelsatroImageData data = imageAdapter.getItem(i);
                if(data != null) keys[i] = data.getImageKey();
            }

            // The request id is fieldID.hashCode(), the same id used to register this listener
            // below, so the picker's results come back to this holder.
            new OnBelsatroContentClick()
                    .setImageRequestID(fieldID.hashCode())
                    .setMultiSelectAllowed(maxImages != 1)
                    .setMaxSelectCount(maxImages)
                    .setEmptyAllowed(false)
                    .setSelected(keys)
                    .openContent();
        });
        // Registers this holder for pick results under the field's hash, matching
        // setImageRequestID above.
        BelsatroSettings.image().addImagePickListener(fieldID.hashCode(), this);

        RecyclerView recyclerView = fieldView.findViewById(R.id.survey_field_images_recycler);
        final int imageSize = BelsatroSettings.getDimensionPixelSize(R.dimen.survey_images_size);
        final int imageMargin = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                fieldView.getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        imageAdapter = new SurveyImageAdapter(imageSize, imageMargin);
        recyclerView.addItemDecoration(new PaddingItemDecoration(
                BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one),
                imageAdapter.getColumnCount(),
                0));
        imageAdapter.setEdit(true);

        imageAdapter.setOnImageDeleteListener(this::deleteImage);
        recyclerView.setAdapter(imageAdapter);
    }

    /**
     * Removes the image locally only; no server call is made. An empty key is ignored.
     */
    public void deleteImage(String imageKey) {
        if(CTextUtils.isEmpty(imageKey)) return;

        imageAdapter.remove(imageKey);
        imageAdapter.notifyDataSetChanged();
        updateRequiredImage();
    }

    private void updateRequiredImage() {
        boolean hasImages = imageAdapter.getRealItemCount() != 0;
        updateIsRequiredImage(hasImages);
    }

    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
        // Restores both stored image objects, appended directly, and stored keys. Each key goes
        // through onImagePicked, which looks it up asynchronously and inserts at the front. The
        // notify here can run before those lookups finish, and each lookup notifies again itself.
        if (answerData == null) return;

        if (!answerData.getImages().isEmpty()) {
            for (BelsatroImageData image: answerData.getImages()) {
                imageAdapter.add(image);
            }
        }

        if (!answerData.getValues().isEmpty()) {
            for (String key: answerData.getValues()) {
                onImagePicked(key);
            }
        }

        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData answer = new SurveyAnswerData();
        answer.setKey(surveyKey + fieldID);
        answer.setSurveyKey(surveyKey);
        answer.setFieldID(fieldID);
        answer.setType(fieldType);
        // Only the image keys are stored, as values. The images list is left unset.
        answer.setValues(getValues());
        return answer;
    }

    public RealmList<String> getValues() {
        RealmList<String> values = new RealmList<>();

        for(int i = 0; i < imageAdapter.getRealItemCount(); i++) {
            final BelsatroImageData data = imageAdapter.getItem(i);
            if(data == null) continue;
            values.add(data.getImageKey());
        }

        return values;
    }

    @Override
    public void hideError() {
        errorMessageField.setVisibility(View.GONE);
    }

    @Override
    public void showError(String error) {
        if(isRequired) {
            errorMessageField.setVisibility(View.VISIBLE);
            errorMessageField.setText(error);
        }
    }

    @Override
    public void setStyle(StyleUtilEngine engine, View fieldView) {
    }

    @Override
    public void onImagePicked(String imageKey) {
        QLog.d(TAG, "Survey image[%s] picked", imageKey);

        // copyFromRealm detaches the object so the adapter can keep it after the read's Realm
        // instance closes. A missing key yields null and nothing is added, but loading is still
        // cleared.
        BelsatroRealmHelper.read(realm -> {
            final BelsatroImageData original = BelsatroImageData.getImage(realm, imageKey);
            return original != null ? realm.copyFromRealm(original): original;
        }).onResult(data -> {
            if(data != null) {
                imageAdapter.add(0, data);
            }

            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
            updateRequiredImage();
        }).runTransactionAsync();
    }

    @Override
    public void onMultipleImagesPicked(String[] imageKeys) {
        // A multi-selection replaces the whole list. Because each found image is inserted at index
        // 0, the shown order is the reverse of imageKeys; for example, [a, b, c] shows c, b, a.
        // Keys not found in Realm are skipped.
        imageAdapter.clear();

        BelsatroRealmHelper.read(realm -> {
            final List<BelsatroImageData> dataList = new ArrayList<>();
            for(String key : imageKeys) {
                final BelsatroImageData original = BelsatroImageData.getImage(realm, key);
                if(original != null) {
                    dataList.add(realm.copyFromRealm(original));
                }
            }
            return dataList;
        }).onResult(dataList -> {
            if(dataList != null) {
                for(BelsatroImageData data : dataList) {
                    imageAdapter.add(0, data);
                }
            }
            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
            updateRequiredImage();
        }).runTransactionAsync();
    }

    /**
     * A cancel leaves the list and the loading state unchanged.
     */
    @Override
    public void onImagePickCanceled() {
    }

    @Override
    public void onImageUploadStarted() {
        // Sets a loading state at position 0, where picked images are inserted. onImagePicked,
        // onMultipleImagesPicked or a failure clears it.
        imageAdapter.setLoading(0, true, true);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImageUploadFailed() {
        // A failure clears the loading state without adding anything.
        imageAdapter.setLoading(false);
        imageAdapter.notifyDataSetChanged();
    }
}
