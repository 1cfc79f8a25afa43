/*
 * Exposes the photo picker's image-only media type as a static constant, for use when building a
 * picker request.
 */
package com.belsatro.sdk.activity.content.image.upload;

import androidx.activity.result.contract.ActivityResultContracts;

public final class BelsatroKotlinHelper {
    public static final BelsatroKotlinHelper INSTANCE = new BelsatroKotlinHelper();
    public static final ActivityResultContracts.PickVisualMedia.VisualMediaType IMAGE_ONLY = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
}
