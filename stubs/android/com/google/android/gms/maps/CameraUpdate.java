// Stand-in for Google Maps' CameraUpdate (play-services-maps is not served): a camera move that
// GoogleMap.moveCamera / animateCamera applies; made by CameraUpdateFactory.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    @NonNull
    final LatLng target;
    final float zoom;

    CameraUpdate(@NonNull LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
