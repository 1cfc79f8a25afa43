// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served): the image of a
// marker, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public final class BitmapDescriptor {

    /** The marker image; null for Maps' default pin. */
    @Nullable
    final Bitmap bitmap;

    BitmapDescriptor(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
