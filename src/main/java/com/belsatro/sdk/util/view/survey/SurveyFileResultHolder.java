/*
 * Survey field that lets the user attach files to an answer. A click on the upload button opens
 * the activity's file picker and resolves the chosen uri to a name and File on a worker thread.
 * Names already in the list are rejected. The code then asks the server for an upload url, uploads
 * with a progress popup, and adds the returned name and key to the adapter. Deleting asks the
 * server to delete by key before removing locally. The adapter is the only store of chosen files,
 * and getAnswer reads them back from it.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.file.DeleteFileStorageRequest;
import com.belsatro.sdk.service.web.request.file.FetchUploadFileUrl;
import com.belsatro.sdk.service.web.request.file.UploadFileStorageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.FileRecyclerAdapter;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.io.File;

public class SurveyFileResultHolder extends BelsatroSurveyFieldResultHolder {

    private final Context context;

    private final FileRecyclerAdapter fileAdapter;

    /**
     * Upper bound taken from the input's max in updateInput. It is compared with adapter counts to
     * refuse picking and to hide the upload button.
     */
    private int maxFiles;

    private final TextView errorTextHolder;
    private final View uploadButton;

    public SurveyFileResultHolder(View fieldView, String surveyKey) {
        super(fieldView, surveyKey);

        this.context = fieldView.getContext();

        this.errorTextHolder = fieldView.findViewById(R.id.survey_field_error_text);
        this.uploadButton = fieldView.findViewById(R.id.survey_field_file_upload_button_icon);

        errorTextHolder.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = fieldView.findViewById(R.id.survey_field_files_recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(fieldView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        uploadButton.setOnClickListener(this::onPickFileClick);

        fileAdapter = new FileRecyclerAdapter();
        recyclerView.addItemDecoration(new PaddingItemDecoration(
                BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one),
                fileAdapter.getColumnCount(),
                0));
        fileAdapter.setEdit(false);

        // An empty key is ignored. Otherwise the entry stays listed until the server confirms the
        // delete.
        fileAdapter.setOnFileDeleteListener(key -> {
            if(CTextUtils.isEmpty(key)) return;
            deleteFileFromServer(key);
        });
        recyclerView.setAdapter(fileAdapter);
    }

    @Override
    public void updateInput(View fieldView, BelsatroInputData input) {
        this.maxFiles = input.getMax();
    }

    /**
     * Stored answers are not loaded back into this field, so its list is not filled from
     * answerData.
     */
    @Override
    public void onAnswerUpdate(SurveyAnswerData answerData) {
    }

    public void onPickFileClick(View view) {
        // When the adapter's item count equals maxFiles, a generic error toast is shown and the
        // picker is not opened.
        if(fileAdapter.getItemCount() == maxFiles) {
            Toast.makeText(this.context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = this.context;
        // Only a BelsatroScreenActivity can open the picker. With any other context the click does
        // nothing.
        if(context instanceof BelsatroScreenActivity) {
            final BelsatroScreenActivity activity = ((BelsatroScreenActivity) context);
            activity.openFilePicker(data -> {
                // The fetchFile callback runs on a worker thread, so the toast is posted with
                // runOnUiThread. A null result ends the flow with no message.
                fetchFile(data, resultData -> {
                    if(resultData == null) return;

                    // The name is matched against names already in the adapter. For example,
                    // picking "a.pdf" a second time gives the error toast instead of a second
                    // upload.
                    if(checkFileIsUploadAlready(resultData.first)) {
                        BelsatroWorkService.runOnUiThread(() -> {
                            Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                    // This call is still made from the worker thread that resolved the uri.
                    fetchFileUploadUrl(activity, resultData.first, resultData.second);
                });
            });
        }
    }

    /**
     * Upload takes two requests. The first asks for an upload url for fileName, and only its
     * success starts sending the File to that url. The adapter entry is built from the name and
     * key returned by the first request, not from the local file name.
     */
    private void fetchFileUploadUrl(BelsatroScreenActivity activity, String fileName, File file){

        FetchUploadFileUrl fetchFileUrl = new FetchUploadFileUrl(fileName);
        // Runs after the url request either way, but only a failure is handled here. Success
        // continues in the success listener below.
        fetchFileUrl.setOnAfterRequestListener(success -> {
            if(!success) {
                Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        fetchFileUrl.setOnSuccessListener(() -> {
            // The progress popup opens before the upload starts. Both the error and success
            // listeners close it.
            BelsatroPopupFragment popup = BelsatroPopupFragment.createPopup(BelsatroPopupFragment.TYPE_PROGRESS_DIALOG)
                    .setTitle(BelsatroSettings.getString(R.string.belsatro_survey_upload_file));
            popup.showPopup(activity);

            new UploadFileStorageRequest()
                    .setFile(file)
                    .setUrl(fetchFileUrl.uploadUrl)
                    .setProgressListener(progress -> {
                        // Progress is skipped while the popup has no progress bar or the value is
                        // null. The value is truncated with intValue, so 42.9 shows as 42.
                        if(popup.progressBar != null && progress != null) {
                            QLog.d(TAG, "popup-progress %s", progress.toString());
                            popup.updateProgress(progress.intValue());
                        }})
                    .setOnErrorListener(integer -> {
                        popup.closePopup();
                        Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
                    }).setOnSuccessListener(() -> {
                        popup.closePopup();
                        fileAdapter.add(new BelsatroFileData(fetchFileUrl.fileName, fetchFileUrl.fileKey));
                        // A successful upload clears a required-field error that is currently
                        // shown.
                        if(errorTextHolder.getVisibility() == View.VISIBLE) {
                            hideError();
                        }
                        // Reaching the limit hides the upload button. checkUploadButtonVisibility
                        // shows it again after a delete.
                        if(maxFiles == fileAdapter.getAdapterItemSize()) {
                            uploadButton.setVisibility(View.GONE);
                        }
                        // Recomputes the required marker from the real item count after the add.
                        updateRequiredImage();
                        fileAdapter.notifyDataSetChanged();
                    }).runRequest();
            }).runRequest();
    }

    /**
     * Resolves the uri on a BelsatroWorkService worker, and the listener runs on that thread.
     */
    private void fetchFile(Uri data, BelsatroResultListener<Pair<String, File>> listener) {
        BelsatroWorkService.execute(() -> {
            listener.onResult(BelsatroUtil.file().getFileAndNameFromUri(context, data));
        });
    }

    /**
     * Only ever shows the button, when the count differs from maxFiles. Hiding happens in the
     * upload success path.
     */
    private void checkUploadButtonVisibility(){
        if(maxFiles != fileAdapter.getAdapterItemSize()) {
            uploadButton.setVisibility(View.VISIBLE);
        }
    }

    private void deleteFileFromServer(String fileKey){
        new DeleteFileStorageRequest()
                .setFileKey(fileKey)
                .setOnErrorListener(integer -> Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show())
                .setOnSuccessListener(() -> {
                    // Local removal happens only after the server succeeds. On error the file
                    // stays listed and a toast is shown.
                    fileAdapter.remove(fileKey);
                    checkUploadButtonVisibility();
                    fileAdapter.notifyDataSetChanged();
                    updateRequiredImage();
                }).runRequest();
    }

    /**
     *
     * @param fileName name of the file to look for
     * @return if file already exists with that name
     */
    private boolean checkFileIsUploadAlready(String fileName){
        // Linear scan with exact, case-sensitive equals on the stored name. Null entries are
        // skipped.
        for(int i = 0; i < fileAdapter.getAdapterItemSize(); i++){
            BelsatroFileData fileData = fileAdapter.getItem(i);
            if(fileData != null && fileData.getFileName().equals(fileName)){
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new RealmList from the adapter's real items, skipping nulls. An empty adapter gives
     * an empty list.
     */
    private RealmList<BelsatroFileData> getFiles() {
        RealmList<BelsatroFileData> files = new RealmList<>();

        for(int i = 0; i < fileAdapter.getRealItemCount(); i++) {
            BelsatroFileData file = fileAdapter.getItem(i);
            if(file == null) continue;
            files.add(file);
        }

        return files;
    }

    private void updateRequiredImage() {
        // True when at least one real item is listed, which decides the required-field marker.
        boolean hasFiles = fileAdapter.getRealItemCount() != 0;
        updateIsRequiredImage(hasFiles);
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData answer = new SurveyAnswerData();
        // The answer key is surveyKey concatenated with fieldID. For example, "s1" and "f2" give
        // "s1f2".
        answer.setKey(surveyKey + fieldID);
        answer.setSurveyKey(surveyKey);
        answer.setFieldID(fieldID);
        answer.setType(fieldType);
        // This answer carries only files, with no values set.
        answer.setFiles(getFiles());
        return answer;
    }

    @Override
    public void hideError() {
        errorTextHolder.setVisibility(View.GONE);
    }

    @Override
    public void showError(String error) {
        // Errors are shown only on required fields; for optional fields the call does nothing.
        if(isRequired) {
            errorTextHolder.setVisibility(View.VISIBLE);
            errorTextHolder.setText(error);
        }
    }

    @Override
    public void setStyle(StyleUtilEngine engine, View fieldView) {
    }
}
