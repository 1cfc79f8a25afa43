/*
 * Screen for cropping a newly picked image, or for editing the title and text of an existing image
 * or contest participant, then saving the result. The arguments read in onLayoutCreated pick the
 * mode: a URI loads a local file with crop overlay and rotate controls, a participant key or image
 * key loads stored data from Realm. Loaded files pass through imageLoadListener, which scales them
 * down and shows the bitmap. Confirming runs saveAndUpload, which writes the cropped bitmap to a
 * file, then saveChanges either uploads it or updates the stored record and sends an update
 * request, and closes the screen. Backing out reports a cancel for the request id, which
 * UploadIntentBuilder sets along with the other argument keys.
 */
package com.belsatro.sdk.activity.image.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.canhub.cropper.CropImageView;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.contest.UpdateParticipant;
import com.belsatro.sdk.service.web.request.image.UpdateImage;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;

import java.io.File;
import java.util.UUID;

public class BelsatroUploadImageFragment extends BelsatroContentFragment {

    /**
     * Mode keys from the arguments; when a URI is also present it takes priority over both in
     * updateContent and saveChanges.
     */
    private String imageKey, participantKey;

    private ProgressBar spinner;
    private View controlsLayout, controlsLayoutLand;
    private CropImageView cropImageView;
    private EditText titleEdit, textEdit;

    private Uri uri;
    /**
     * Sent back with the upload request or the cancel report; it stays 404 when no arguments or no
     * id are given.
     */
    private int requestId = 404;
    /**
     * These field defaults apply only when there are no arguments; with arguments, a missing key
     * gives true for both.
     */
    private boolean allowTitle = false;
    private boolean allowText = true;

    @Override
    public int getLayout() {
        return R.layout.belsatro_upload_image_fragment;
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        // Only one source is loaded, checked in the order URI, participant key, image key; with
        // none of them nothing loads.
        if(uri != null) {
            loadImageFromUri();
        } else if(!TextUtils.isEmpty(participantKey)) {
            loadParticipant();
        } else if(!TextUtils.isEmpty(imageKey)) {
            loadImageData();
        }
    }

    @Override
    public void onLayoutCreated(@NonNull View layout, Bundle savedInstanceState) {
        spinner = (ProgressBar) findViewById(R.id.upload_image_fragment_spinner);
        cropImageView = (CropImageView) findViewById(R.id.upload_image_crop_image);
        // Shows a transparent placeholder until a bitmap arrives from imageLoadListener.
        cropImageView.setImageResource(R.color.belsatro_transparent);
        cropImageView.setAutoZoomEnabled(true);
        titleEdit = (EditText) findViewById(R.id.belsatro_upload_image_title);
        textEdit = (EditText) findViewById(R.id.belsatro_upload_image_text);

        controlsLayout = findViewById(R.id.upload_image_controls_layout);
        findViewById(R.id.upload_image_rotate_left).setOnClickListener(this::rotateLeft);
        findViewById(R.id.upload_image_rotate_right).setOnClickListener(this::rotateRight);
        findViewById(R.id.upload_image_full_crop).setOnClickListener(this::cropToFullImage);

        controlsLayoutLand = findViewById(R.id.upload_image_controls_layout_land);
        findViewById(R.id.upload_image_rotate_left_land).setOnClickListener(this::rotateLeft);
        findViewById(R.id.upload_image_rotate_right_land).setOnClickListener(this::rotateRight);
        findViewById(R.id.upload_image_full_crop_land).setOnClickListener(this::cropToFullImage);
        // Controls for the starting orientation are chosen here, before the arguments are read;
        // onConfigurationChanged repeats this on later rotations.
        int orientation = layout.getContext().getResources().getConfiguration().orientation;
        updateOrientation(orientation);

        Bundle args = getArguments();
        if(args != null) {
            imageKey = args.getString("intent_image_key");
            String uriData = args.getString("intent_image_uri_data");
            uri = uriData != null ? Uri.parse(uriData) : null;
            participantKey = args.getString("intent_participant_key");
            requestId = args.getInt("intent_select_image_request_id", 404);
            allowTitle = args.getBoolean("intent_allow_title", true);
            allowText = args.getBoolean("intent_allow_text", true);
        }

        logDebug("UploadImageActivity: uri[%s]", uri);

        // The crop overlay appears only for a newly picked image; stored images are shown without
        // it.
        cropImageView.setShowCropOverlay(uri != null);

        // Runs after updateOrientation, so without a URI the portrait controls stay hidden even in
        // portrait.
        findViewById(R.id.upload_image_controls_layout).setVisibility(uri != null ? View.VISIBLE : View.GONE);

        titleEdit.setVisibility(allowTitle ? View.VISIBLE : View.GONE);
        textEdit.setVisibility(allowText ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        logDebug("onConfigurationChanged orientation[%s]", orientation);
        updateOrientation(orientation);
        // After the layout direction flips, the crop view is forced back to fill its parent in
        // both dimensions and redrawn.
        ViewGroup.LayoutParams params = cropImageView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        cropImageView.setLayoutParams(params);
        cropImageView.postInvalidate();
    }

    private void updateOrientation(int orientation) {
        // Portrait shows the portrait controls and stacks vertically; landscape shows the
        // landscape controls and lays out horizontally; any other value hides both controls and
        // lays out horizontally.
        controlsLayout.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        controlsLayoutLand.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
        if(layout != null) {
            ((LinearLayout) layout).setOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
    }

    private void rotateLeft(View view) {
        cropImageView.rotateImage(-90);
    }

    private void rotateRight(View view) {
        cropImageView.rotateImage(90);
    }

    /**
     * Clears the current crop and then sets the crop rectangle to the whole image's bounds.
     */
    private void cropToFullImage(View view) {
        cropImageView.resetCropRect();
        cropImageView.setCropRect(cropImageView.getWholeImageRect());
    }

    @Override
    public void onOkClick() {
        onUploadImageClick();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            pressBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void pressBack() {
        super.pressBack();
        // Reports the cancel after the superclass back handling, keyed by requestId so the
        // listener registered for that request can match it.
        BelsatroSettings.image().onImageSaveCanceled(requestId);
    }


    /**
     * Registers imageLoadListener on the chooser before starting the load, so onSuccess gets the
     * loaded file.
     */
    public void setImage(ImageChooser imageChooser) {
        imageChooser.setImageLoadListener(imageLoadListener);
        is.loadImageInThread(imageChooser);
    }

    private void loadParticipant() {
        logDebug("Update ContestParticipant");

        // Reads the participant asynchronously; a missing participant leaves the fields empty and
        // no image is loaded.
        BelsatroRealmHelper.read(realm ->
            BelsatroParticipantData.getContestParticipant(realm, participantKey)
        ).onResult(contestParticipant -> {
            if (contestParticipant == null) return;
            titleEdit.setText(contestParticipant.getTitle());
            ImageChooser imageChooser = contestParticipant.getImageChooser(BelsatroImageSize.LARGE);
            setImage(imageChooser);
        }).runTransactionAsync();
    }

    private void loadImageData() {
        logDebug("Update ImageData");

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageKey);
            if (imageData == null) return null;
            // Returns an unmanaged copy so the title, description and chooser can be read in
            // onResult outside the transaction.
            return realm.copyFromRealm(imageData);
        }).onResult(imageData -> {
            if (imageData == null) return;
            titleEdit.setText(imageData.getTitle());
            textEdit.setText(imageData.getDescription());
            ImageChooser imageChooser = imageData.getImageChooser(BelsatroImageSize.LARGE);
            setImage(imageChooser);
        }).runTransactionAsync();
    }


    /**
     * Only onSuccess does anything; a failed load leaves the spinner as it was.
     */
    private final ImageLoadListener imageLoadListener = new ImageLoadListener() {
        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onSuccess(File imageFile) {
            BelsatroImageService imageService = BelsatroUploadImageFragment.this.is;
            int baseSize = BelsatroSettings.config().getImageSize();
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            int quality = BelsatroSettings.config().getImageCompression();
            // Scales the loaded file down in place, using the configured base size and compression
            // at JPEG format, and decodes the result into a bitmap.
            final File scaledFile = imageService.scaleImageDown(imageFile, imageFile, baseSize, true, format, quality);
            final Bitmap bitmap = BelsatroUploadImageFragment.this.is.getBitmap(scaledFile);
            // The spinner and crop view are view objects, so they are updated in a block passed to
            // runOnUiThread; a null bitmap only hides the spinner.
            BelsatroWorkService.runOnUiThread(() -> {
                spinner.setVisibility(View.GONE);
                if (bitmap != null) cropImageView.setImageBitmap(bitmap);
            });
        }

        @Override
        public void onFail(int errorCode) {
        }
    };

    private void loadImageFromUri() {
        Context context = getActivity();
        if(context == null) return;
        String fileType = null;
        ContentResolver cR = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // The extension comes from the content resolver's MIME type, for example video/mp4 maps to
        // mp4, which matches the check below and closes the screen.
        if(uri != null) fileType = mime.getExtensionFromMimeType(cR.getType(uri));
        if(uri != null) logDebug("[%s]fileType[%s]", uri.getPath(), fileType);
        // videos are not supported here
        if(fileType != null && fileType.endsWith("mp4")) {
            spinner.setVisibility(View.GONE);
            finish();
            return;
        }
        // In the posted block, uri is replaced with the resolved local path when one is found, so
        // the save step later writes the cropped image back to that path.
        ws.postWork(() -> {
            String imageLocalPath = BelsatroUtil.file().getLocalImagePath(uri);
            if(!TextUtils.isEmpty(imageLocalPath)) uri = Uri.parse(imageLocalPath);
            logDebug("ImageLocalPath: %s", imageLocalPath);
            logDebug("Max texture size: %d", is.getMaximumTextureSize());
            final ImageChooser imageChooser = new ImageChooser(imageLocalPath);
            imageChooser.sampleSize(100);
            BelsatroWorkService.runOnUiThread(() -> {
                setImage(imageChooser);
            });
        });
    }

    public void onUploadImageClick() {
        saveAndUpload();
    }

    /**
     * Text fields and the cropped bitmap are read before posting work; a bitmap is taken only when
     * a URI exists, so stored images save text alone.
     */
    private void saveAndUpload() {
        final String title = BelsatroUtil.text().getText(titleEdit);
        final String text = BelsatroUtil.text().getText(textEdit);
        final Bitmap bitmap = uri != null ? cropImageView.getCroppedImage() : null;
        ws.postWork(() -> {
            if (bitmap != null) {
                File file;
                // The file name depends on the URI path: with an empty path it is the image key
                // plus .jpg, for example abc gives abc.jpg in the image directory, or a random
                // UUID name without a key; otherwise the bitmap overwrites the file at the URI's
                // path.
                if (uri == null || CTextUtils.isEmpty(uri.getPath())) {
                    String key = imageKey == null ? UUID.randomUUID().toString() : imageKey;
                    file = new File(is.getImageDirectory(), key + ".jpg");
                } else {
                    file = new File(uri.getPath());
                }
                logDebug("saveImage[%d, %d] file: %s", bitmap.getWidth(), bitmap.getHeight(), file.getAbsolutePath());
                is.saveImageToFile(bitmap, file);
                // The URI now points to the written file, so saveChanges uploads the cropped image
                // instead of the original source.
                uri = Uri.parse(file.getAbsolutePath());
            }
            // The title and text captured before posting are passed on, and saveChanges runs in a
            // block given to runOnUiThread.
            BelsatroWorkService.runOnUiThread(() -> saveChanges(title, text));
        });
    }

    /**
     * Returns on success or when the fragment is not on top; only a failed request on a top
     * fragment hides the spinner and finishes.
     */
    private void onRequestFinished(boolean success) {
        if (success || !isFragmentOnTop) return;
        spinner.setVisibility(View.GONE);
        finish();
    }

    /**
     * Branches in the same priority as updateContent: URI upload, then participant key, then image
     * key; finish runs right after dispatching in every branch without waiting for the async
     * results.
     */
    private void saveChanges(String title, String text) {
        if (uri != null) {
            // Carries requestId so the upload can be matched to the request that opened this
            // screen.
            UploadImageRequest request = new UploadImageRequest(requestId, uri, title, text);
            request.setOnAfterRequestListener(this::onRequestFinished);
            request.runRequest();
        } else if (!CTextUtils.isEmpty(participantKey)) {
            // Only the participant's title is stored locally; the text is sent only in the
            // UpdateParticipant request, which is sent only when the transaction found the
            // participant.
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroParticipantData contestParticipant = BelsatroParticipantData.getContestParticipant(realm, participantKey);
                if (contestParticipant != null) {
                    contestParticipant.setTitle(title);
                    realm.copyToRealmOrUpdate(contestParticipant);
                    return true;
                }
                return false;
            }).onResult(result -> {
                if(result != null && result) {
                    UpdateParticipant request = new UpdateParticipant(participantKey, title, text);
                    request.runRequest();
                }
            }).runTransactionAsync();
        } else if (imageKey != null && !TextUtils.isEmpty(imageKey)) {
            // Title and description are stored first; UpdateImage is sent only when the
            // transaction returns true, meaning the image exists.
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroImageData imageData = BelsatroImageData.getImage(realm, imageKey);
                if(imageData != null) {
                    imageData.setTitle(title);
                    imageData.setDescription(text);
                    realm.copyToRealmOrUpdate(imageData);
                    return true;
                }
                return false;
            }).onResult(result -> {
                if(result != null && result) {
                    UpdateImage request = new UpdateImage(imageKey, title, text);
                    request.runRequest();
                }
            }).runTransactionAsync();
        } else {
            logError("Unknown cropImageView / participant save");
        }
        finish();
    }

    /**
     * Collects screen options in a bundle and wraps it in an intent that opens
     * BelsatroScreenActivity with the upload_image content type.
     */
    public static class UploadIntentBuilder {

        /**
         * Every setter writes into this one bundle and returns the builder, so calls can be
         * chained before build.
         */
        final Bundle data = new Bundle();

        public UploadIntentBuilder setAllowEmpty(boolean allowEmpty) {
            data.putBoolean("intent_allow_empty", allowEmpty);
            return this;
        }

        public UploadIntentBuilder setTitle(String title) {
            data.putString("intent_title", title);
            return this;
        }

        public UploadIntentBuilder setContestKey(String contestKey) {
            data.putString("intent_contest_key", contestKey);
            return this;
        }

        public UploadIntentBuilder setParticipantKey(String participantKey) {
            data.putString("intent_participant_key", participantKey);
            return this;
        }

        public UploadIntentBuilder setImageID(String imageID) {
            data.putString("intent_image_key", imageID);
            return this;
        }

        /**
         * The URI is stored as a string and parsed back with Uri.parse in onLayoutCreated; a null
         * argument fails on toString.
         */
        public UploadIntentBuilder setUri(Uri uri) {
            data.putString("intent_image_uri_data", uri.toString());
            return this;
        }

        public UploadIntentBuilder setRequestID(int requestID) {
            data.putInt("intent_select_image_request_id", requestID);
            return this;
        }

        public UploadIntentBuilder setAllowTitle(boolean allowTitle) {
            data.putBoolean("intent_allow_title", allowTitle);
            return this;
        }

        public UploadIntentBuilder setAllowText(boolean allowText) {
            data.putBoolean("intent_allow_text", allowText);
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, BelsatroScreenActivity.class);
            intent.putExtra("intent_popup_bundle", data);
            intent.putExtra("intent_belsatro_content_type", "upload_image");
            // The new-task flag lets build be started from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

    }

}
