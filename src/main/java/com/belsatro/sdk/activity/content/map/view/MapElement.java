package com.belsatro.sdk.activity.content.map.view;

import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;

import t3.f_2;
import t3.j_2;
import t3.n_2;
import t3.p_2;

/**
 * Wraps one drawn map object together with a type tag and an optional zoom range that controls its
 * visibility.
 */
class MapElement {

    public final Object element;
    public final String type;
    public int minZoom = 0;
    public int maxZoom = 0;

    public MapElement( String type, Object element ) {
        this.type = type;
        this.element = element;
    }

    public static MapElement create( p_2 element ) { // polyline
        return new MapElement( "polyline", element );
    }

    public static MapElement create( n_2 element ) { // polygon
        return new MapElement( "polygon", element );
    }

    public static MapElement create( j_2 element ) { // point / marker
        return new MapElement( "point", element );
    }

    public static MapElement create( f_2 element ) { // circle
        return new MapElement( "circle", element );
    }

    public j_2 getMarker( ) {
        return element instanceof j_2 ? ( j_2 ) element : null;
    }

    public String getType( ) {
        return type;
    }

    /**
     * Acts only when the type tag and the object's class agree. An unknown type does nothing.
     */
    public void remove() {
        switch( type ) {
            case "point":
                if( element instanceof j_2 ) {
                    ( ( j_2 ) element ).b();
                }
                break;
            case "polyline":
                if( element instanceof p_2 ) {
                    ( ( p_2 ) element ).b();
                }
                break;
            case "polygon":
                if( element instanceof n_2 ) {
                    ( ( n_2 ) element ).b();
                }
                break;
            case "circle":
                if( element instanceof f_2 ) {
                    ( ( f_2 ) element ).b();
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

    /**
     * A zoom bound of 0 means unset, so 0 cannot serve as a real bound. With both unset, the
     * element is always shown. If only one is set, the other comes from settings and is written
     * into the field, so later calls keep that value. Example: minZoom 10 with a settings maximum
     * of 18 shows the element for camera zoom 10 through 18 inclusive.
     */
    public void updateVisibility( float cameraZoom, BelsatroMapControlData settings ) {
        boolean show = true;
        if( minZoom != 0 || maxZoom != 0 ) {
            if( minZoom == 0 ) minZoom = settings.getZoomMin();
            if( maxZoom == 0 ) maxZoom = settings.getZoomMax();

            show = cameraZoom >= minZoom && cameraZoom <= maxZoom;
        }
        switch( type ) {
            case "point":
                if( element instanceof j_2 ) {
                    ( ( j_2 ) element ).e( show );
                }
                break;
            case "polyline":
                if( element instanceof p_2 ) {
                    ( ( p_2 ) element ).e( show );
                    ( ( p_2 ) element ).c( show );
                }
                break;
            case "polygon":
                if( element instanceof n_2 ) {
                    ( ( n_2 ) element ).e( show );
                    ( ( n_2 ) element ).c( show );
                }
                break;
            case "circle":
                if( element instanceof f_2 ) {
                    ( ( f_2 ) element ).e( show );
                    ( ( f_2 ) element ).c( show );
                }
                break;
        }
    }

}
