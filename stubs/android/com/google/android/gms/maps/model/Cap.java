// Stand-in for Google Maps' Cap (play-services-maps is not served): how the end of a polyline is
// drawn.
package com.google.android.gms.maps.model;

public class Cap {

    Cap() {
    }
}
