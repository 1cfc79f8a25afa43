// Stand-in for Google Maps' MarkerOptions (play-services-maps is not served): what a marker is made
// from; GoogleMap.addMarker reads it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MarkerOptions {

    @Nullable
    LatLng position;
    @Nullable
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    @NonNull
    public MarkerOptions position(@NonNull LatLng latlng) {
        this.position = latlng;
        return this;
    }

    /** A null icon means Maps' default pin. */
    @NonNull
    public MarkerOptions icon(@Nullable BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
        return this;
    }
}
