// Stand-in for Google Maps' Polyline (play-services-maps is not served): a polyline that GoogleMap.addPolyline
// made and keeps until remove(). Its state stays in package-private fields, where a test in this
// package can read it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Polyline {

    /** What the polyline was drawn from. */
    @NonNull
    final PolylineOptions options;
    boolean clickable;
    boolean visible = true;
    @Nullable
    private Object tag;
    private final List<Polyline> shown;

    /**
     * Made by GoogleMap.addPolyline, which shows the polyline while it is in shown.
     */
    public Polyline(@NonNull PolylineOptions options, @NonNull List<Polyline> shown) {
        this.options = options;
        this.clickable = options.clickable;
        this.shown = shown;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    /** Takes the polyline off the map; a second call does nothing. */
    public void remove() {
        shown.remove(this);
    }

    /** Whether a tap on the polyline reaches the map's OnPolylineClickListener. */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setTag(@Nullable Object tag) {
        this.tag = tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
