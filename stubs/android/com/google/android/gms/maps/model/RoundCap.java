// Stand-in for Google Maps' RoundCap (play-services-maps is not served): a semicircle at the end
// of a polyline.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {

    public RoundCap() {
    }
}
