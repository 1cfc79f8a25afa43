// Stand-in for Google Maps' Polygon (play-services-maps is not served): a polygon that GoogleMap.addPolygon
// made and keeps until remove() (see MapShape).
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.List;

public final class Polygon extends MapShape<PolygonOptions> {

    /**
     * Made by GoogleMap.addPolygon, which shows the polygon while it is in shown.
     */
    public Polygon(@NonNull PolygonOptions options, @NonNull List<Polygon> shown) {
        super(options, options.clickable, shown);
    }
}
