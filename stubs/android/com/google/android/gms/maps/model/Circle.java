// Stand-in for Google Maps' Circle (play-services-maps is not served): a circle that GoogleMap.addCircle
// made and keeps until remove() (see MapShape).
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

import java.util.List;

public final class Circle extends MapShape<CircleOptions> {

    /**
     * Made by GoogleMap.addCircle, which shows the circle while it is in shown.
     */
    public Circle(@NonNull CircleOptions options, @NonNull List<Circle> shown) {
        super(options, options.clickable, shown);
    }
}
