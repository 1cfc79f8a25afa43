package com.belsatro.sdk.service.image;

import java.io.File;

/**
 * Hears how the file of an image is fetched by {@link BelsatroImageService}: from its local path,
 * the disk cache or the backend. Called on the thread that loads the image, never the UI thread.
 */
public interface ImageLoadListener {

    /**
     * @param errorCode the HTTP status when the server refused the image, 0 when it could not be
     *                  reached or the file could not be written, -1 when there is nothing to load
     *                  (no key, or a local file that does not exist)
     */
    void onFail(int errorCode);

    /**
     * @param progress the part downloaded so far, 0 to 1; only reported while downloading a file
     *                 whose length the server gave
     */
    void onProgress(float progress);

    /**
     * @param imageFile the local file holding the image
     */
    void onSuccess(File imageFile);
}
