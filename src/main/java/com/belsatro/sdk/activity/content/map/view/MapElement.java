/*
 * Wraps one Google Maps overlay (marker, polyline, polygon or circle) with a type string and an
 * optional zoom range, so mixed overlays can be removed or shown uniformly. The create overloads
 * choose the type string from the argument's static type. remove and updateVisibility switch on
 * that string and cast only after an instanceof check, so an element that doesn't match its type
 * is left untouched. A zoom limit of 0 means unset.
 */
package com.belsatro.sdk.activity.content.map.view;

import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

class MapElement {

    /**
     * Held as Object so one wrapper covers four overlay classes; type tells which one it is.
     */
    public final Object element;
    public final String type;
    /**
     * 0 means no limit; see updateVisibility for how a missing bound is filled.
     */
    public int minZoom = 0;
    public int maxZoom = 0;

    public MapElement( String type, Object element ) {
        this.type = type;
        this.element = element;
    }

    public static MapElement create( Polyline element ) { // polyline
        return new MapElement( "polyline", element );
    }

    public static MapElement create( Polygon element ) { // polygon
        return new MapElement( "polygon", element );
    }

    public static MapElement create( Marker element ) { // point / marker
        return new MapElement( "point", element );
    }

    public static MapElement create( Circle element ) { // circle
        return new MapElement( "circle", element );
    }

    /**
     * Returns null for any non-marker element, so callers must check.
     */
    public Marker getMarker( ) {
        return element instanceof Marker ? ( Marker ) element : null;
    }

    public String getType( ) {
        return type;
    }

    public void remove() {
        switch( type ) {
            case "point":
                if( element instanceof Marker ) {
                    ( ( Marker ) element ).remove();
                }
                break;
            case "polyline":
                if( element instanceof Polyline ) {
                    ( ( Polyline ) element ).remove();
                }
                break;
            case "polygon":
                if( element instanceof Polygon ) {
                    ( ( Polygon ) element ).remove();
                }
                break;
            case "circle":
                if( element instanceof Circle ) {
                    ( ( Circle ) element ).remove();
                }
                break;
        }
    }

    public MapElement setMinZoom( int zoom ) {
        minZoom = zoom;
        return this;
    }

    public MapElement setMaxZoom( int zoom ) {
        maxZoom = zoom;
        return this;
    }

    public void updateVisibility( float cameraZoom, BelsatroMapControlData settings ) {
        boolean show = true;
        // With no limits set the element is always shown. Once one limit is set, the missing one
        // is copied from settings into the field, so later calls keep that value. Example: minZoom
        // 12, maxZoom 0, settings max 18 gives a range of 12 to 18, so camera zoom 11.5 hides the
        // element. With null settings and maxZoom 0 there is no upper bound.
        if( minZoom != 0 || maxZoom != 0 ) {
            if( settings != null ) {
                if( minZoom == 0 ) minZoom = settings.getZoomMin();
                if( maxZoom == 0 ) maxZoom = settings.getZoomMax();
            }

            show = cameraZoom >= minZoom && ( maxZoom == 0 || cameraZoom <= maxZoom );
        }
        switch( type ) {
            case "point":
                if( element instanceof Marker ) {
                    ( ( Marker ) element ).setVisible( show );
                }
                break;
            // Shapes are also made non-clickable while hidden so invisible overlays don't take
            // taps; markers only get their visibility changed.
            case "polyline":
                if( element instanceof Polyline ) {
                    ( ( Polyline ) element ).setVisible( show );
                    ( ( Polyline ) element ).setClickable( show );
                }
                break;
            case "polygon":
                if( element instanceof Polygon ) {
                    ( ( Polygon ) element ).setVisible( show );
                    ( ( Polygon ) element ).setClickable( show );
                }
                break;
            case "circle":
                if( element instanceof Circle ) {
                    ( ( Circle ) element ).setVisible( show );
                    ( ( Circle ) element ).setClickable( show );
                }
                break;
        }
    }

}
