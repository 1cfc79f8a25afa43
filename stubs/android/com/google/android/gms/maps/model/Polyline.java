// Stand-in for Google Maps' Polyline (play-services-maps is not served): a polyline that GoogleMap.addPolyline
// made and keeps until remove() (see MapShape).
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.List;

public final class Polyline extends MapShape<PolylineOptions> {

    /**
     * Made by GoogleMap.addPolyline, which shows the polyline while it is in shown.
     */
    public Polyline(@NonNull PolylineOptions options, @NonNull List<Polyline> shown) {
        super(options, options.clickable, shown);
    }
}
