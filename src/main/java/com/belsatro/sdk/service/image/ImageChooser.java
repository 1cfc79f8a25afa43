package com.belsatro.sdk.service.image;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.util.image.BelsatroImageSize;

/**
 * Chooses which image to load for an image key (or a local path) and the size wanted.
 */
public class ImageChooser {

    private final String imageKey;
    private final BelsatroImageSize imageSize;

    /**
     * @param imageKey the server key of the image, a local file path, or null for none
     */
    public ImageChooser(String imageKey) {
        this.imageKey = imageKey;
        this.imageSize = BelsatroImageSize.LARGE;
    }

    public ImageChooser(ImageIdentifierInterface image) {
        this(image, BelsatroImageSize.LARGE);
    }

    public ImageChooser(ImageIdentifierInterface image, BelsatroImageSize imageSize) {
        this.imageKey = image == null ? null : image.getImageKey();
        this.imageSize = imageSize;
    }
}
