// Stand-in for Google Maps' PolygonOptions (play-services-maps is not served): what a polygon is
// made from, with Maps' defaults (10 px black outline, no fill, default joints, not clickable);
// GoogleMap.addPolygon reads it.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    float strokeWidth = 10;
    int strokeColor = Color.BLACK;
    int fillColor = Color.TRANSPARENT;
    /** Maps' JointType: 0 default (mitered), 1 bevel, 2 round. */
    int strokeJointType = 0;
    boolean clickable = false;

    public PolygonOptions() {
    }

    /** Adds the vertices to the outline, in order. */
    @NonNull
    public PolygonOptions addAll(@NonNull Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    @NonNull
    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    @NonNull
    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    @NonNull
    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    @NonNull
    public PolygonOptions strokeJointType(int jointType) {
        this.strokeJointType = jointType;
        return this;
    }

    /** The outline width in screen pixels. */
    @NonNull
    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
