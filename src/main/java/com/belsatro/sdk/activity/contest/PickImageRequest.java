package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Asks the user for up to maxCount images under a request id and hands the chosen image keys to
 * {@link #onPickImageSuccess(String[])} once: an empty array when the selection was cancelled or
 * the upload of a new picture failed.
 * <p>
 * {@link #runRequest()} opens the image selection with the request id's hash as its pick id and
 * listens on that id (BelsatroSettings.image()) until the result arrives.
 */
public abstract class PickImageRequest {

    private final String requestId;
    private final int maxCount;

    private final PickImageListener listener = new PickImageListener() {
        @Override
        public void onImagePicked(String imageKey) {
            finish(imageKey != null ? new String[]{imageKey} : new String[0]);
        }

        @Override
        public void onMultipleImagesPicked(String[] imageKeys) {
            finish(imageKeys != null ? imageKeys : new String[0]);
        }

        @Override
        public void onImagePickCanceled() {
            finish(new String[0]);
        }

        @Override
        public void onImageUploadStarted() {
            // The key of the new picture follows in onImagePicked.
        }

        @Override
        public void onImageUploadFailed() {
            finish(new String[0]);
        }
    };

    /**
     * @param requestId identifies this request
     * @param maxCount  the most images the user may choose; 1 for a single image
     */
    public PickImageRequest(String requestId, int maxCount) {
        this.requestId = requestId;
        this.maxCount = maxCount;
    }

    /**
     * @param imagePaths keys of the chosen images, never null; empty when nothing was chosen
     */
    protected abstract void onPickImageSuccess(String[] imagePaths);

    public void runRequest() {
        int pickId = getPickId();
        BelsatroSettings.image().addImagePickListener(pickId, listener);
        new OnBelsatroContentClick()
                .setImageRequestID(pickId)
                .setMultiSelectAllowed(maxCount != 1)
                .setMaxSelectCount(maxCount)
                .openContent();
    }

    private int getPickId() {
        return requestId != null ? requestId.hashCode() : 0;
    }

    private void finish(String[] imageKeys) {
        BelsatroSettings.image().removeImagePickListener(getPickId(), listener);
        onPickImageSuccess(imageKeys);
    }
}
