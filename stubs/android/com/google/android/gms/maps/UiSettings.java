// Stand-in for Google Maps' UiSettings (play-services-maps is not served): the map's control flags,
// with Maps' defaults, kept in package-private fields where a test in this package can read them.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean mapToolbarEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean zoomControlsEnabled = false;
    boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
