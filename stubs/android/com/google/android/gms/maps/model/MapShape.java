// Part of the stand-in for Google Maps (play-services-maps is not served): what the stand-in's
// Circle, Polygon and Polyline share. A shape that GoogleMap.addX made is shown while it is in the
// map's list and stays until remove(). Its state stays in package-private fields, where a test in
// this package can read it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

abstract class MapShape<O> {

    /** What the shape was drawn from. */
    @NonNull
    final O options;
    boolean clickable;
    boolean visible = true;
    @Nullable
    private Object tag;
    private final List<?> shown;

    MapShape(@NonNull O options, boolean clickable, @NonNull List<?> shown) {
        this.options = options;
        this.clickable = clickable;
        this.shown = shown;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    /** Takes the shape off the map; a second call does nothing. */
    public void remove() {
        shown.remove(this);
    }

    /** Whether a tap on the shape reaches the map's click listener for its kind. */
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
