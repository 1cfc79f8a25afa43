package com.belsatro.sdk.service.image;

/**
 * Hears the result of an image selection (BelsatroSelectImageFragment), registered by request id
 * with BelsatroSettings.image().addImagePickListener. Called on the UI thread.
 */
public interface PickImageListener {

    /**
     * @param imageKey the key of the chosen image; null when the "empty" row was chosen
     */
    void onImagePicked(String imageKey);

    void onMultipleImagesPicked(String[] imageKeys);

    void onImagePickCanceled();

    /**
     * A new picture (camera or gallery) is being uploaded; its key follows in onImagePicked.
     */
    void onImageUploadStarted();

    void onImageUploadFailed();
}
