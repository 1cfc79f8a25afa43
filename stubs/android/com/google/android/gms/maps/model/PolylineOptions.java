// Stand-in for Google Maps' PolylineOptions (play-services-maps is not served): what a polyline is
// made from, with Maps' defaults (10 px black line, no caps set, default joints, not clickable);
// GoogleMap.addPolyline reads it.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = Color.BLACK;
    @Nullable
    Cap startCap;
    @Nullable
    Cap endCap;
    /** Maps' JointType: 0 default (mitered), 1 bevel, 2 round. */
    int jointType = 0;
    boolean clickable = false;

    public PolylineOptions() {
    }

    /** Adds the vertices to the line, in order. */
    @NonNull
    public PolylineOptions addAll(@NonNull Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    @NonNull
    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    @NonNull
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    @NonNull
    public PolylineOptions endCap(@NonNull Cap cap) {
        this.endCap = cap;
        return this;
    }

    @NonNull
    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    @NonNull
    public PolylineOptions startCap(@NonNull Cap cap) {
        this.startCap = cap;
        return this;
    }

    /** The line width in screen pixels. */
    @NonNull
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
