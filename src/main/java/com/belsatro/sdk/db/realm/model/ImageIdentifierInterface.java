package com.belsatro.sdk.db.realm.model;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.image.BelsatroImageSize;

/**
 * Something that stands for one image: an image itself, or a model shown through an image (a
 * video's thumbnail, a participant's picture). Image loading works from this interface.
 */
public interface ImageIdentifierInterface {

    /**
     * The image data, or null when there is none.
     */
    BelsatroImageData getImage();

    /**
     * The key of the image, or null when there is none.
     */
    default String getImageKey() {
        BelsatroImageData image = getImage();
        return image != null ? image.getImageKey() : null;
    }

    /**
     * A chooser that loads the image in its default size.
     */
    default ImageChooser getImageChooser() {
        return new ImageChooser(this);
    }

    /**
     * A chooser that loads the image in the given size.
     */
    default ImageChooser getImageChooser(BelsatroImageSize imageSize) {
        return new ImageChooser(this, imageSize);
    }
}
