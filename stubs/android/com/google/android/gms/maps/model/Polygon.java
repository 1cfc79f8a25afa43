// Stand-in for Google Maps' Polygon (play-services-maps is not served): a polygon that GoogleMap.addPolygon
// made and keeps until remove(). Its state stays in package-private fields, where a test in this
// package can read it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Polygon {

    /** What the polygon was drawn from. */
    @NonNull
    final PolygonOptions options;
    boolean clickable;
    boolean visible = true;
    @Nullable
    private Object tag;
    private final List<Polygon> shown;

    /**
     * Made by GoogleMap.addPolygon, which shows the polygon while it is in shown.
     */
    public Polygon(@NonNull PolygonOptions options, @NonNull List<Polygon> shown) {
        this.options = options;
        this.clickable = options.clickable;
        this.shown = shown;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    /** Takes the polygon off the map; a second call does nothing. */
    public void remove() {
        shown.remove(this);
    }

    /** Whether a tap on the polygon reaches the map's OnPolygonClickListener. */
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
