/*
 * Builds Google Maps option objects for one marker from its points, style and icon. Callers chain
 * setStyle, setParentStyle, setPoints and then setRadius or setIcon, and finish with one apply
 * method. That call returns MarkerOptions, PolylineOptions, PolygonOptions or CircleOptions.
 * Colours, widths and alpha come from the StyleUtilEngine, with fixed fallbacks when the style
 * gives none.
 */
package com.belsatro.sdk.activity.content.map.view;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

class BelsatroMapMarkerOption {

    /**
     * Style engine that combines the marker's own style with the parent styles added through
     * setParentStyle.
     */
    public final StyleUtilEngine style;
    /**
     * Starts empty and is filled only by setPoints.
     */
    public final ArrayList<BelsatroMapPoint> points;
    /**
     * Passed unchanged to CircleOptions, which takes it in metres; stays 0 unless setRadius is
     * called.
     */
    public int radius;
    public Bitmap icon;

    public BelsatroMapMarkerOption(){
        radius = 0;
        style = BelsatroUtil.style();
        points = new ArrayList<>();
    }

    public BelsatroMapMarkerOption setIcon(Bitmap icon){
        this.icon = icon;
        return this;
    }

    public BelsatroMapMarkerOption setParentStyle(BelsatroStyle style) {
        // Each parent style goes in at index 0 of the engine's parent list, so the most recent
        // call comes first.
        this.style.addParentStyle(0, style);
        return this;
    }

    public BelsatroMapMarkerOption setStyle(BelsatroStyle style){
        this.style.setStyle(style);
        return this;
    }

    public BelsatroMapMarkerOption setPoints(List<BelsatroMapPoint> points){
        // An empty list is ignored, which leaves any earlier points in place.
        if(!points.isEmpty()){
            this.points.clear();
            this.points.addAll(points);
        }
        return this;
    }

    public BelsatroMapMarkerOption setRadius(int radius){
        this.radius = radius;
        return this;
    }

    /**
     * Only the first point is used as the pin position, so at least one point must be set before
     * this call.
     */
    public MarkerOptions applyMarker(){
        List<BelsatroMapPoint> points = this.points;

        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(points.get(0).getLat(), points.get(0).getLon()));

        if(icon != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(icon));
        } else {
            QLog.d("C-MapMarkerOption","marker icon is null");
            options.icon(BitmapDescriptorFactory.defaultMarker());
        }

        return options;
    }

    public PolylineOptions applyPolyline(){
        StyleUtilEngine styleUtil = this.style;
        // 2 is passed to the size getter as fallback.
        final int size = styleUtil.getSize(2);
        int color = styleUtil.getBackgroundColor();
        // A white background colour is swapped for belsatro_primary_dark, so the line is never
        // drawn white.
        if(color == Color.WHITE){
            color = BelsatroSettings.getColor(R.color.belsatro_primary_dark);
        }

        PolylineOptions options = new PolylineOptions()
                .clickable(true);

        ArrayList<LatLng> locations = new ArrayList<>();
        // Every point becomes a vertex of the line, in list order.
        for(BelsatroMapPoint point : points){
            locations.add(new LatLng(point.getLat(), point.getLon()));
        }

        // Joint type 2 is JointType.ROUND in the Maps API, which matches the round caps at both
        // ends. The width is in screen pixels.
        options.addAll(locations)
                .color(color)
                .startCap(new RoundCap())
                .endCap(new RoundCap())
                .jointType(2)
                .width(size);

        return options;
    }

    public PolygonOptions applyPolygon(){
        StyleUtilEngine styleUtil = this.style;
        final int size = styleUtil.getSize(2);
        // Alpha falls back to 0.1 when the style sets none.
        final float alpha = styleUtil.getAlpha(0.1f);
        // Primary falls back to belsatro_primary and secondary to belsatro_primary_dark. Only the
        // primary colour is made translucent, for the fill.
        final int color = styleUtil.getPrimaryColor(BelsatroSettings.getColor(R.color.belsatro_primary));
        final int colorSecondary = styleUtil.getSecondaryColor(BelsatroSettings.getColor(R.color.belsatro_primary_dark));
        final int fillColor = BelsatroUtil.color().adjustAlpha(color, alpha);

        PolygonOptions options = new PolygonOptions()
                .clickable(true);

        ArrayList<LatLng> locations = new ArrayList<>();
        for(BelsatroMapPoint point : points){
            locations.add(new LatLng(point.getLat(), point.getLon()));
        }

        // Stroke joint 2 is the round joint. The stroke width uses the same size as polylines,
        // with the same fallback of 2.
        options.addAll(locations)
                .fillColor(fillColor)
                .strokeColor(colorSecondary)
                .strokeWidth(size)
                .strokeJointType(2);

        return options;
    }

    public CircleOptions applyCircle(){
        StyleUtilEngine styleUtil = this.style;
        // Unlike the polygon, the circle falls back to black for both fill and border rather than
        // to the settings colours. With the 0.1 alpha fallback, the fill is a faint translucent
        // black inside an opaque black border.
        final float alpha = styleUtil.getAlpha(0.1f);
        final int borderSize = styleUtil.getSize(2);
        final int color = styleUtil.getPrimaryColor(Color.BLACK);
        final int borderColor = styleUtil.getSecondaryColor(Color.BLACK);
        int fillColor = BelsatroUtil.color().adjustAlpha(color, alpha);

        CircleOptions options = new CircleOptions()
                .clickable(true)
                .radius(radius);

        // The centre is the first point, and any further points are ignored.
        options.center(new LatLng(points.get(0).getLat(), points.get(0).getLon()))
                .fillColor(fillColor)
                .strokeColor(borderColor)
                .strokeWidth(borderSize);

        return options;
    }
}
