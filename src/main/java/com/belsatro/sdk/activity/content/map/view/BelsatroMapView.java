package com.belsatro.sdk.activity.content.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapControlData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroNonNullResultListener;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import r3.b_2;
import r3.c_2;
import r3.d_2;
import r3.i_2;

import t3.f_2;
import t3.g_2;
import t3.j_2;
import t3.k_2;
import t3.n_2;
import t3.o_2;
import t3.p_2;
import t3.q_2;

/**
 * Map view that queues work until the map is ready and draws marker data as map elements. Each
 * element is tagged with its marker key, so clicks can be mapped back to BelsatroMapMarkerData.
 */
public class BelsatroMapView extends d_2 {

    @Nullable
    public BelsatroMapData mapData = null;
    @Nullable
    public BelsatroMapMarkerData selectedMarker = null;
    @Nullable
    public c_2 map;
    public int startZoom = 0;
    public final ArrayList<BelsatroMapMarkerData> markerData = new ArrayList<>();
    public final ArrayList<MapElement> elements = new ArrayList<>();
    public final ArrayList<BelsatroNonNullResultListener<c_2>> pendingCallbacks = new ArrayList<>();

    public BelsatroResultListener<LatLng> mapClickListener;
    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;
    public BelsatroStyle style;

    public boolean initialCamera = true;

    /**
     * This constructor does not call getMapAsync. Work passed to whenMapReady stays queued until
     * onMapReady is called.
     */
    public BelsatroMapView(Context context) {
        super(context);
    }

    public BelsatroMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getMapAsync(this::onMapReady);
    }

    public BelsatroMapView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        getMapAsync(this::onMapReady);
    }

    public void setMapData(BelsatroMapData mapData) {
        // A null argument keeps the previous data and style.
        if(mapData == null) return;
        this.mapData = mapData;
        this.style = mapData.getStyle();
    }

    public void moveCamera(BelsatroMapPoint point) {
        whenMapReady((googleMap) -> {
            LatLng latlng = new LatLng(point.getLat(), point.getLon());
            // Uses startZoom, which stays 0 until applyMapControl has run on a ready map.
            b_2 update = b_2.a(latlng, startZoom);
            googleMap.h(update);
        });
    }

    public void animateCamera(BelsatroMapPoint point){
        whenMapReady((googleMap) -> {
            LatLng latlng = new LatLng(point.getLat(), point.getLon());
            // Keeps the map's current zoom level.
            float zoom = googleMap.f().b;

            b_2 update = b_2.a(latlng, zoom);
            googleMap.e(update);
        });
    }

    public void focusMarker(BelsatroMapPoint point, @Nullable Float zoomLevel){
        whenMapReady((googleMap) -> {
            LatLng latlng = new LatLng(point.getLat(), point.getLon());
            // A null zoomLevel keeps the current zoom.
            float zoom = zoomLevel == null ? googleMap.f().b : zoomLevel;

            b_2 update = b_2.a(latlng, zoom);
            googleMap.h(update);
        });
    }

    public void changeMarkerIcon(BelsatroMapMarkerData item) {

        if (item == null) return;
        // The previous icon is restored only when a different key is selected. Selecting the same
        // marker again leaves it alone.
        if (selectedMarker != null) {
            if (!CTextUtils.isSame(item.getKey(), selectedMarker.getKey())) {
                revertOldSelectedIcon();
            }
        }

        j_2 marker = getPontMarker(item.getKey());
        // selectedMarker changes only when a drawn pin with the item's key exists.
        if (marker == null) {
            return;
        }
        marker.c(t3.c_2.a());
        selectedMarker = item;
    }

    public void applyMarkers(@Nullable List<BelsatroMapMarkerData> markerList){
        if(markerList == null)
            return;

        // markerData is replaced right away, so clicks resolve against the new list even before
        // the map is ready.
        markerData.clear();
        markerData.addAll(markerList);

        // Elements are removed from the map, but they stay in the elements list.
        removeAllMarkers();
        whenMapReady((googleMap -> {
            addMarkers(markerList, googleMap);
        }));
    }

    public final void addMarkers(List<BelsatroMapMarkerData> markerList, c_2 googleMap) {
        for(BelsatroMapMarkerData marker : markerList){

            // The type string picks what to draw. Unknown types are skipped. d(key) stores the key
            // that the click handlers and getPontMarker read back with a().
            switch (marker.getType()){

                case "circle":

                    if(googleMap == null)
                        continue;

                    g_2 options = new BelsatroMapMarkerOption()
                            .setStyle(marker.getStyle())
                            .setParentStyle(style)
                            .setPoints(marker.getPoints())
                            .setRadius(marker.getRadius())
                            .applyCircle();

                    f_2 markerCircle = googleMap.a(options);
                    markerCircle.d(marker.getKey());
                    elements.add(MapElement.create(markerCircle)
                            .setMinZoom(marker.getZoomMin())
                            .setMaxZoom(marker.getZoomMax()));
                    break;

                case "polygon":

                    if(googleMap == null)
                        continue;

                    o_2 polygonOptions = new BelsatroMapMarkerOption()
                            .setStyle(marker.getStyle())
                            .setPoints(marker.getPoints())
                            .setParentStyle(style)
                            .applyPolygon();

                    n_2 markerPolygon = googleMap.c(polygonOptions);
                    markerPolygon.d(marker.getKey());
                    elements.add(MapElement.create(markerPolygon)
                            .setMinZoom(marker.getZoomMin())
                            .setMaxZoom(marker.getZoomMax()));
                    break;

                case "polyline":
                {
                    if(googleMap == null)
                        continue;

                    BelsatroStyle markerStyle = marker.getStyle();

                    q_2 optionsLine = new BelsatroMapMarkerOption()
                            .setStyle(markerStyle)
                            .setPoints(marker.getPoints())
                            .setParentStyle(style)
                            .applyPolyline();

                    p_2 markerLine = googleMap.d(optionsLine);
                    markerLine.d(marker.getKey());
                    elements.add(MapElement.create(markerLine)
                            .setMinZoom(marker.getZoomMin())
                            .setMaxZoom(marker.getZoomMax()));
                    break;
                }

                case "point":
                    addPointMarker(googleMap, marker);
                    break;

                default:
                    break;
            }
        }
    }

    public final void addPointMarker(c_2 googleMap, BelsatroMapMarkerData marker){

        if(googleMap == null) return;

        // Point pins are added only after their icon loads, and then on the UI thread. They join
        // elements after applyMarkers returns, so a removeAllMarkers that runs before the icon
        // arrives misses them.
        BelsatroResultListener<Bitmap> icon = (iconBitmap) -> {

                    BelsatroWorkService.runOnUiThread(() -> {

                        k_2 markerOption = new BelsatroMapMarkerOption()
                                .setPoints(marker.getPoints())
                                .setParentStyle(style)
                                .setStyle(marker.getStyle())
                                .setIcon(iconBitmap)
                                .applyMarker();

                        j_2 markerPin = googleMap.b(markerOption);
                        // A null result is skipped, so the element is never tracked.
                        if(markerPin != null) {
                            markerPin.d(marker.getKey());
                            elements.add(MapElement.create(markerPin)
                                    .setMinZoom(marker.getZoomMin())
                                    .setMaxZoom(marker.getZoomMax()));
                        }
                    });
        };

        new BelsatroMarker(marker)
                .onMarkerIconReady(icon)
                .loadMarker();
    }

    public void removeAllMarkers() {
        for(MapElement element : elements){
            element.remove();
        }
    }

    public void setMarkerClickListener(BelsatroResultListener<BelsatroMapMarkerData> clickListener) {
        markerClickListener = clickListener;
    }

    public void setOnMapClickListener(BelsatroResultListener<LatLng> mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    public void applyMapControl(){

        if(mapData == null)
            return;

        whenMapReady((googleMap -> {
            QLog.d("C-MapView","marker control");

            BelsatroMapControlData mapControlData = mapData.getControls();

            if(mapControlData != null) {
                // startZoom is set before moveCamera below, so the first camera move uses the
                // configured start zoom.
                startZoom = mapControlData.getZoomStart();

                i_2 uiSettings = googleMap.g();
                googleMap.j(mapControlData.getZoomMin());
                googleMap.i(mapControlData.getZoomMax());

                uiSettings.b(mapControlData.isMapMoveEnabled());
                uiSettings.a(mapControlData.isNativeToolbar());
                uiSettings.d(mapControlData.isZoomEnabled());
                // The zoom flag drives two settings at once.
                uiSettings.c(mapControlData.isZoomEnabled());

                // The start point is applied only once, so later calls keep the user's camera
                // position.
                if(initialCamera) {
                    moveCamera(mapData.getStartPoint());
                    initialCamera = false;
                }
            }

        }));
    }


    /**
     * Only pins are searched. When several pins share a key, the last one in elements wins.
     */
    public j_2 getPontMarker(String key) {
        if(key == null)
            return null;

        j_2 marker = null;
        for(MapElement element : elements){
            j_2 myMarker = element.getMarker();
            if(myMarker != null && CTextUtils.isSame((String) myMarker.a(), key)){
                marker = myMarker;
            }
        }

        return marker;
    }

    /**
     * Reloads the normal icon for the previously selected marker. If the bitmap is null or no pin
     * was found, nothing changes.
     */
    public void revertOldSelectedIcon() {
        BelsatroMapMarkerData item = selectedMarker;
        if (item == null) {
            return;
        }

        final j_2 marker = getPontMarker(item.getKey());
        BelsatroResultListener<Bitmap> icon = (iconBitmap) -> {
            BelsatroWorkService.runOnUiThread(() -> {
                if (iconBitmap != null && marker != null) {
                    marker.c(t3.c_2.b(iconBitmap));
                }
            });
        };

        new BelsatroMarker(item)
                .onMarkerIconReady(icon)
                .loadMarker();
    }

    /**
     * Does nothing. onDestroy calls it after the map view's own teardown.
     */
    public void cancelBounceAnimation() {
    }

    // Map click events
    public final c_2.d_2 markerClickHandler = (marker)-> {
        Object obj = marker.a();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }

        return true;
    };

    public final c_2.f_2 markerDragHandler = (marker)-> {
        Object obj = marker.a();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }
    };

    public final c_2.e_2 markerInfoHandler = (marker) -> {
        Object obj = marker.a();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }
    };

    public final c_2.b_2 overlayClickHandler = (overlay) -> {
        Object obj = overlay.a();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }
    };

    //Camera events -------------------------------------------------------------------------\\
    public final c_2.a_2 cameraChangeHandler = () -> {
        c_2 googleMap = map;
        if(googleMap == null) return;

        QLog.d("C-MapView","Zoom change %f", googleMap.f().b);
        checkMarkerVisibility(googleMap.f().b);
    };

    public final c_2.c_3 mapClickHandler = (latLng)-> {
        BelsatroResultListener<LatLng> clickListener = this.mapClickListener;
        if(clickListener != null)
            clickListener.onResult(latLng);
    };

    public void checkMarkerVisibility(float zoom) {
        // Visibility is not updated until setMapData has supplied data.
        if(mapData == null) return;

        for(MapElement el : elements){
            el.updateVisibility(zoom, mapData.getControls());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelBounceAnimation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // On touch down, the parent is asked not to intercept, so a scrolling container does not
        // take map drags.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    public final void notifyMarkerClick(String key){

        ArrayList<BelsatroMapMarkerData> markerDataList = markerData;
        BelsatroMapMarkerData marker = null;
        if(markerDataList != null){
            for(BelsatroMapMarkerData item : markerDataList){
                // Every item in markerData must have a non-null key. markerClickListener must be
                // set before a tap that matches a key.
                if(item.getKey().equals(key)){
                    marker = item;
                    break;
                }
            }
        }

        if(marker != null){
            markerClickListener.onResult(marker);
        }
    }

    /**
     * Runs the callback at once when the map exists, otherwise queues it. The lock keeps a
     * callback from being lost between the null check and the flush in onMapReady.
     */
    public final void whenMapReady(BelsatroNonNullResultListener<c_2> callback){
        synchronized (pendingCallbacks) {
            if (map != null) {
                callback.onResult(map);
            } else {
                pendingCallbacks.add(callback);
            }
        }
    }

    public final void onMapReady(c_2 googleMap) {
        QLog.d("C-MapView", "onMapReady mapview");
        // map is assigned before the flush. Callbacks that call whenMapReady again, like
        // applyMapControl calling moveCamera, then run immediately instead of being added to the
        // list being iterated.
        map = googleMap;

        // Run the callbacks that were queued before the map was ready
        synchronized (pendingCallbacks) {
            for(BelsatroNonNullResultListener<c_2> callback : pendingCallbacks){
                callback.onResult(map);
            }
            pendingCallbacks.clear();
        }

        // Add event
        googleMap.n(markerClickHandler);
        googleMap.p(markerDragHandler);
        googleMap.o(markerInfoHandler);
        googleMap.l(overlayClickHandler);
        googleMap.m(mapClickHandler);
        googleMap.k(cameraChangeHandler);
    }
}
