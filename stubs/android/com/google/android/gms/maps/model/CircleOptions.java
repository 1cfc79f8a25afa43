// Stand-in for Google Maps' CircleOptions (play-services-maps is not served): what a circle is made
// from, with Maps' defaults (10 px black outline, no fill, not clickable); GoogleMap.addCircle reads it.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CircleOptions {

    @Nullable
    LatLng center;
    double radius = 0;
    float strokeWidth = 10;
    int strokeColor = Color.BLACK;
    int fillColor = Color.TRANSPARENT;
    boolean clickable = false;

    public CircleOptions() {
    }

    @NonNull
    public CircleOptions center(@NonNull LatLng center) {
        this.center = center;
        return this;
    }

    @NonNull
    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    @NonNull
    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    /** The radius in metres. */
    @NonNull
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    @NonNull
    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    /** The outline width in screen pixels. */
    @NonNull
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
