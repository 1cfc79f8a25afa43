/*
 * Wraps a Google MapView so callers can set data, markers and controls before the GoogleMap
 * exists. Every map operation goes through whenMapReady, which runs it at once or queues it in
 * pendingCallbacks; onMapReady then stores the map, runs the queue and registers the click and
 * camera listeners. applyMarkers replaces markerData and rebuilds elements, and a click on any
 * element resolves its tag key through markerData to markerClickListener. Camera idle events
 * update element visibility by zoom, and applyMapControl applies zoom limits, gestures and the
 * one-time starting camera from mapData.
 */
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Map view that queues work until the map is ready and draws marker data as map elements. Each
 * element is tagged with its marker key, so clicks can be mapped back to BelsatroMapMarkerData.
 */
public class BelsatroMapView extends MapView {

    /**
     * Source of the map style, controls and start point. Set by setMapData and read by
     * applyMapControl and checkMarkerVisibility.
     */
    @Nullable
    public BelsatroMapData mapData = null;
    /**
     * Marker whose pin shows the default icon after changeMarkerIcon; its own icon is reloaded
     * when a different marker is selected.
     */
    @Nullable
    public BelsatroMapMarkerData selectedMarker = null;
    /**
     * Null until onMapReady; whenMapReady checks it to choose between running a callback and
     * queueing it.
     */
    @Nullable
    public GoogleMap map;
    /**
     * Zoom used by moveCamera. It is 0 until applyMapControl reads the start zoom from the control
     * data.
     */
    public int startZoom = 0;
    /**
     * Data behind the current markers, searched by key on clicks. applyMarkers replaces it at
     * once, even while drawing is still queued.
     */
    public final ArrayList<BelsatroMapMarkerData> markerData = new ArrayList<>();
    /**
     * Drawn map objects with their zoom ranges. Shapes are added while drawing, and point pins
     * later, once their icons have loaded.
     */
    public final ArrayList<MapElement> elements = new ArrayList<>();
    /**
     * Guarded by its own lock in whenMapReady and onMapReady.
     */
    public final ArrayList<BelsatroNonNullResultListener<GoogleMap>> pendingCallbacks = new ArrayList<>();

    public BelsatroResultListener<LatLng> mapClickListener;
    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;
    /**
     * Map-level style, passed as the parent style to every option builder in addMarkers and
     * addPointMarker.
     */
    public BelsatroStyle style;

    /**
     * Lets applyMapControl move to the start point only on its first run that has control data.
     */
    public boolean initialCamera = true;

    /**
     * This constructor does not call getMapAsync, so queued work runs only when onMapReady is
     * invoked some other way.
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
        if(mapData == null) return;
        this.mapData = mapData;
        this.style = mapData.getStyle();
    }

    public void moveCamera(BelsatroMapPoint point) {
        whenMapReady((googleMap) -> {
            LatLng latlng = new LatLng(point.getLat(), point.getLon());
            // Zooms to startZoom, not the current zoom; that is 0 if applyMapControl has not yet
            // run.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, startZoom);
            googleMap.moveCamera(update);
        });
    }

    public void animateCamera(BelsatroMapPoint point){
        whenMapReady((googleMap) -> {
            LatLng latlng = new LatLng(point.getLat(), point.getLon());
            // The current zoom is kept, so only the centre changes, with animation.
            float zoom = googleMap.getCameraPosition().zoom;

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, zoom);
            googleMap.animateCamera(update);
        });
    }

    public void focusMarker(BelsatroMapPoint point, @Nullable Float zoomLevel){
        whenMapReady((googleMap) -> {
            LatLng latlng = new LatLng(point.getLat(), point.getLon());
            // A null zoomLevel keeps the current zoom, and the move is instant, unlike
            // animateCamera.
            float zoom = zoomLevel == null ? googleMap.getCameraPosition().zoom : zoomLevel;

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, zoom);
            googleMap.moveCamera(update);
        });
    }

    public void changeMarkerIcon(BelsatroMapMarkerData item) {

        if (item == null) return;
        // Selecting the same key again skips the revert, so the pin is not reloaded only to be
        // reset at once.
        if (selectedMarker != null) {
            if (!CTextUtils.isSame(item.getKey(), selectedMarker.getKey())) {
                revertOldSelectedIcon();
            }
        }

        Marker marker = getPontMarker(item.getKey());
        // If no pin exists yet, for example while its icon is still loading, nothing changes and
        // selectedMarker keeps the old item.
        if (marker == null) {
            return;
        }
        // The selected pin switches to the standard Google Maps pin in place of its own icon.
        marker.setIcon(BitmapDescriptorFactory.defaultMarker());
        selectedMarker = item;
    }

    public void applyMarkers(@Nullable List<BelsatroMapMarkerData> markerList){
        if(markerList == null)
            return;

        // Replacing markerData at once lets clicks resolve against the new list even before the
        // map is ready.
        markerData.clear();
        markerData.addAll(markerList);

        // Elements are removed from the map and from the elements list.
        removeAllMarkers();
        // Drawing waits for the map, while the old elements were already removed synchronously.
        whenMapReady((googleMap -> {
            addMarkers(markerList, googleMap);
        }));
    }

    public final void addMarkers(List<BelsatroMapMarkerData> markerList, GoogleMap googleMap) {
        for(BelsatroMapMarkerData marker : markerList){

            // The type string picks the map object: circle, polygon, polyline or point. Any other
            // type is skipped.
            switch (marker.getType()){

                case "circle":

                    if(googleMap == null)
                        continue;

                    // The setter order differs between cases, but each builder has both the marker
                    // style and the map style before apply is called.
                    CircleOptions options = new BelsatroMapMarkerOption()
                            .setStyle(marker.getStyle())
                            .setParentStyle(style)
                            .setPoints(marker.getPoints())
                            .setRadius(marker.getRadius())
                            .applyCircle();

                    Circle markerCircle = googleMap.addCircle(options);
                    // The tag is the marker key, which the click handlers read back to find the
                    // data.
                    markerCircle.setTag(marker.getKey());
                    // The zoom range is stored with the element so checkMarkerVisibility can hide
                    // it outside that range.
                    elements.add(MapElement.create(markerCircle)
                            .setMinZoom(marker.getZoomMin())
                            .setMaxZoom(marker.getZoomMax()));
                    break;

                case "polygon":

                    if(googleMap == null)
                        continue;

                    PolygonOptions polygonOptions = new BelsatroMapMarkerOption()
                            .setStyle(marker.getStyle())
                            .setPoints(marker.getPoints())
                            .setParentStyle(style)
                            .applyPolygon();

                    Polygon markerPolygon = googleMap.addPolygon(polygonOptions);
                    markerPolygon.setTag(marker.getKey());
                    elements.add(MapElement.create(markerPolygon)
                            .setMinZoom(marker.getZoomMin())
                            .setMaxZoom(marker.getZoomMax()));
                    break;

                case "polyline":
                {
                    if(googleMap == null)
                        continue;

                    BelsatroStyle markerStyle = marker.getStyle();

                    PolylineOptions optionsLine = new BelsatroMapMarkerOption()
                            .setStyle(markerStyle)
                            .setPoints(marker.getPoints())
                            .setParentStyle(style)
                            .applyPolyline();

                    Polyline markerLine = googleMap.addPolyline(optionsLine);
                    markerLine.setTag(marker.getKey());
                    elements.add(MapElement.create(markerLine)
                            .setMinZoom(marker.getZoomMin())
                            .setMaxZoom(marker.getZoomMax()));
                    break;
                }

                case "point":
                    // Point pins are drawn later, once their icon has loaded, inside
                    // addPointMarker.
                    addPointMarker(googleMap, marker);
                    break;

                default:
                    break;
            }
        }
    }

    public final void addPointMarker(GoogleMap googleMap, BelsatroMapMarkerData marker){

        if(googleMap == null) return;

        // Point pins are added only after their icon loads, and then on the UI thread. They join
        // elements after applyMarkers returns, so a pin whose icon arrives after a later
        // removeAllMarkers is dropped.
        final int generation = markerGeneration;
        BelsatroResultListener<Bitmap> icon = (iconBitmap) -> {

                    BelsatroWorkService.runOnUiThread(() -> {
                        if (generation != markerGeneration) return;

                        MarkerOptions markerOption = new BelsatroMapMarkerOption()
                                .setPoints(marker.getPoints())
                                .setParentStyle(style)
                                .setStyle(marker.getStyle())
                                .setIcon(iconBitmap)
                                .applyMarker();

                        Marker markerPin = googleMap.addMarker(markerOption);
                        // addMarker can return null, and then the pin is neither tagged nor
                        // tracked in elements.
                        if(markerPin != null) {
                            markerPin.setTag(marker.getKey());
                            elements.add(MapElement.create(markerPin)
                                    .setMinZoom(marker.getZoomMin())
                                    .setMaxZoom(marker.getZoomMax()));
                        }
                    });
        };

        // BelsatroMarker loads this marker's icon and passes the bitmap to icon. A null bitmap
        // makes applyMarker fall back to the standard pin.
        new BelsatroMarker(marker)
                .onMarkerIconReady(icon)
                .loadMarker();
    }

    /**
     * A pin callback that captured 3 is discarded if this has become 4 by the time its icon
     * arrives.
     */
    private int markerGeneration = 0;

    public void removeAllMarkers() {
        markerGeneration++;
        // Each element removes its own map object before the list is emptied.
        for(MapElement element : elements){
            element.remove();
        }
        elements.clear();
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

            // Without control data nothing is applied, including the initial camera move.
            if(mapControlData != null) {
                // startZoom is set before moveCamera below, so the start camera uses the
                // configured zoom.
                startZoom = mapControlData.getZoomStart();

                UiSettings uiSettings = googleMap.getUiSettings();
                googleMap.setMinZoomPreference(mapControlData.getZoomMin());
                googleMap.setMaxZoomPreference(mapControlData.getZoomMax());

                uiSettings.setScrollGesturesEnabled(mapControlData.isMapMoveEnabled());
                uiSettings.setMapToolbarEnabled(mapControlData.isNativeToolbar());
                uiSettings.setZoomGesturesEnabled(mapControlData.isZoomEnabled());
                // isZoomEnabled drives both pinch gestures and the on-screen zoom buttons.
                uiSettings.setZoomControlsEnabled(mapControlData.isZoomEnabled());

                if(initialCamera) {
                    // This moveCamera call runs at once, because the map is already ready inside
                    // this callback.
                    moveCamera(mapData.getStartPoint());
                    initialCamera = false;
                }
            }

        }));
    }


    public Marker getPontMarker(String key) {
        if(key == null)
            return null;

        Marker marker = null;
        // Only elements holding a Marker are compared. If several share the key, the last one
        // found is returned.
        for(MapElement element : elements){
            Marker myMarker = element.getMarker();
            if(myMarker != null && CTextUtils.isSame((String) myMarker.getTag(), key)){
                marker = myMarker;
            }
        }

        return marker;
    }

    public void revertOldSelectedIcon() {
        BelsatroMapMarkerData item = selectedMarker;
        if (item == null) {
            return;
        }

        // The pin is looked up before the icon loads, so the icon lands on the pin that existed at
        // call time.
        final Marker marker = getPontMarker(item.getKey());
        BelsatroResultListener<Bitmap> icon = (iconBitmap) -> {
            BelsatroWorkService.runOnUiThread(() -> {
                // A null bitmap or a missing pin leaves the pin unchanged.
                if (iconBitmap != null && marker != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                }
            });
        };

        new BelsatroMarker(item)
                .onMarkerIconReady(icon)
                .loadMarker();
    }

    public void cancelBounceAnimation() {
    }

    // Map click events
    public final GoogleMap.OnMarkerClickListener markerClickHandler = (marker)-> {
        // Only String tags, as set in addMarkers and addPointMarker, lead to a click callback.
        Object obj = marker.getTag();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }

        // Returning true tells Google Maps the click is handled, so it neither centres the camera
        // nor opens an info window.
        return true;
    };

    public final GoogleMap.OnPolylineClickListener polylineClickHandler = (polyline)-> {
        Object obj = polyline.getTag();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }
    };

    public final GoogleMap.OnPolygonClickListener polygonClickHandler = (polygon) -> {
        Object obj = polygon.getTag();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }
    };

    public final GoogleMap.OnCircleClickListener circleClickHandler = (circle) -> {
        Object obj = circle.getTag();
        if(obj instanceof String){
            notifyMarkerClick((String) obj);
        }
    };

    //Camera events -------------------------------------------------------------------------\\
    public final GoogleMap.OnCameraIdleListener cameraChangeHandler = () -> {
        // The map is read once into a local, so the null check and the later uses see the same
        // object.
        GoogleMap googleMap = map;
        if(googleMap == null) return;

        QLog.d("C-MapView","Zoom change %f", googleMap.getCameraPosition().zoom);
        // Visibility is recomputed only when the camera stops, not during a gesture.
        checkMarkerVisibility(googleMap.getCameraPosition().zoom);
    };

    public final GoogleMap.OnMapClickListener mapClickHandler = (latLng)-> {
        // No listener means map taps are ignored.
        BelsatroResultListener<LatLng> clickListener = this.mapClickListener;
        if(clickListener != null)
            clickListener.onResult(latLng);
    };

    public void checkMarkerVisibility(float zoom) {
        // Without mapData there are no controls, so element visibility is left as it is.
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
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On the first touch the parent is asked not to intercept, so a scrolling container
            // does not take over map pans. The event still goes through normal MapView handling.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    public final void notifyMarkerClick(String key){

        ArrayList<BelsatroMapMarkerData> markerDataList = markerData;
        BelsatroMapMarkerData marker = null;
        if(markerDataList != null){
            for(BelsatroMapMarkerData item : markerDataList){
                // The first matching key wins. A key with no match, such as one from data replaced
                // since the click, is ignored.
                if(item.getKey().equals(key)){
                    marker = item;
                    break;
                }
            }
        }

        if(marker != null){
            // markerClickListener must be set before a click with a matching key arrives.
            markerClickListener.onResult(marker);
        }
    }

    public final void whenMapReady(BelsatroNonNullResultListener<GoogleMap> callback){
        // The map check and the queueing share one lock with the drain in onMapReady, so no
        // callback can be queued after the queue has been emptied.
        synchronized (pendingCallbacks) {
            if (map != null) {
                callback.onResult(map);
            } else {
                pendingCallbacks.add(callback);
            }
        }
    }

    public final void onMapReady(GoogleMap googleMap) {
        QLog.d("C-MapView", "onMapReady mapview");
        // map is set before draining. A queued callback that calls whenMapReady again, as
        // applyMapControl does through moveCamera, therefore runs at once instead of adding to the
        // list being iterated.
        map = googleMap;

        // Run the callbacks that were queued before the map was ready
        synchronized (pendingCallbacks) {
            for(BelsatroNonNullResultListener<GoogleMap> callback : pendingCallbacks){
                callback.onResult(map);
            }
            pendingCallbacks.clear();
        }

        // Add event
        googleMap.setOnMarkerClickListener(markerClickHandler);
        googleMap.setOnPolylineClickListener(polylineClickHandler);
        googleMap.setOnPolygonClickListener(polygonClickHandler);
        googleMap.setOnCircleClickListener(circleClickHandler);
        googleMap.setOnMapClickListener(mapClickHandler);
        // cameraChangeHandler reads the map field, which is already set above, so the first idle
        // event after loading applies zoom visibility.
        googleMap.setOnCameraIdleListener(cameraChangeHandler);
    }
}
