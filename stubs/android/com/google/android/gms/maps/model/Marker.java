// Stand-in for Google Maps' Marker (play-services-maps is not served): a pin that GoogleMap.addMarker
// made and keeps until remove(). Its state stays in package-private fields, where a test in this
// package can read it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Marker {

    @NonNull
    LatLng position;
    @NonNull
    BitmapDescriptor icon;
    boolean visible = true;
    @Nullable
    private Object tag;
    private final List<Marker> shown;

    /**
     * Made by GoogleMap.addMarker, which shows the marker while it is in shown.
     */
    public Marker(@NonNull MarkerOptions options, @NonNull List<Marker> shown) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.position = options.position;
        this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
        this.shown = shown;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    /** Takes the marker off the map; a second call does nothing. */
    public void remove() {
        shown.remove(this);
    }

    /** A null icon means Maps' default pin. */
    public void setIcon(@Nullable BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor != null ? iconDescriptor : BitmapDescriptorFactory.defaultMarker();
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
