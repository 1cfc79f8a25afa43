// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps is not served).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** Maps' default pin. */
    @NonNull
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }

    /** A pin drawn with the given bitmap. */
    @NonNull
    public static BitmapDescriptor fromBitmap(@NonNull Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
