package com.belsatro.sdk.util.image;

/**
 * The image sizes an {@link com.belsatro.sdk.service.image.ImageChooser} can ask for.
 */
public enum BelsatroImageSize {
    SMALL,
    LARGE
}
