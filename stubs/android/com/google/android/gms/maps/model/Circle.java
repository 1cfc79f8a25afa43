// Stand-in for Google Maps' Circle (play-services-maps is not served): a circle that GoogleMap.addCircle
// made and keeps until remove(). Its state stays in package-private fields, where a test in this
// package can read it.
package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Circle {

    /** What the circle was drawn from. */
    @NonNull
    final CircleOptions options;
    boolean clickable;
    boolean visible = true;
    @Nullable
    private Object tag;
    private final List<Circle> shown;

    /**
     * Made by GoogleMap.addCircle, which shows the circle while it is in shown.
     */
    public Circle(@NonNull CircleOptions options, @NonNull List<Circle> shown) {
        this.options = options;
        this.clickable = options.clickable;
        this.shown = shown;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    /** Takes the circle off the map; a second call does nothing. */
    public void remove() {
        shown.remove(this);
    }

    /** Whether a tap on the circle reaches the map's OnCircleClickListener. */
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
