/*
 * Shows one map, with its markers, inside a map view. updateContent runs as a chain: without map
 * data it reads the map from Realm in the background, then reads the map's markers, then calls
 * updateContent again to pass data, controls, markers and click listeners to the view. The markers
 * list is shared with background Realm reads, so every read or change of it is done under its own
 * lock. The host can switch the drawn markers to favourites only, or move the camera to a chosen
 * marker.
 */
package com.belsatro.sdk.activity.content.map.fragment;

import android.os.Bundle;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.RealmQueryHelper;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.map.view.BelsatroMapView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapPoint;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class BelsatroMapViewFragment extends BelsatroContentFragment {

    public BelsatroMapView mapView;
    public BelsatroMapData mapData;
    public BelsatroResultListener<LatLng> mapClickListener;
    public BelsatroResultListener<BelsatroMapMarkerData> markerClickListener;
    /**
     * This listener fires only once, on the first full update; after that it is set to null.
     */
    public BelsatroResultListener<Boolean> mapReadyListener;

    /**
     * The list is final and changed in place, so it can serve as the lock for background reads.
     */
    public final ArrayList<BelsatroMapMarkerData> markers = new ArrayList<>();

    @Override
    public final int getLayout() {
        return R.layout.belsatro_map_layout;
    }

    public void isMapReady(BelsatroResultListener<Boolean> listener) {
        this.mapReadyListener = listener;
    }

    @Override
    public final void onLayoutCreated(View layout, Bundle savedInstanceState) {
        mapView = findViewById(R.id.content_map_view);
        // The saved state is passed on to the map view's own onCreate, matching the fragment's
        // lifecycle.
        mapView.onCreate(savedInstanceState);
        startLoadingPhase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView!=null)
            mapView.onDestroy();
    }

    @Override
    public final void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        logDebug("onMapReady update content");
        // If the map is not found, the chain stops here and mapData stays null until the next
        // update.
        if (mapData == null) {
            loadMapData();
            return;
        }
        if (mapView == null) return;
        mapView.setMapData(mapData);
        mapView.applyMapControl();
        mapView.applyMarkers(markers);
        mapView.setOnMapClickListener(mapClickListener);
        mapView.setMarkerClickListener(markerClickListener);

        if (mapReadyListener != null) {
            mapReadyListener.onResult(true);
            mapReadyListener = null;
        }
        
        startContentPhase();
    }

    public void loadMapData() {
        Bundle args = getArguments();
        String mapKey = args == null ? null : args.getString("intent_belsatro_key");

        BelsatroRealmHelper.read(transaction -> {
            // The map is found by its key field and copied out, so it can be used outside the
            // transaction.
            BelsatroMapData mapData = RealmQueryHelper.findByField(transaction, BelsatroMapData.class, "key", mapKey);
            if (mapData != null) {
                return transaction.copyFromRealm(mapData);
            } else
                return null;
        }).onResult(data -> {
            if (data != null) {
                mapData = data;
                loadMarkers();
            }
        }).runTransactionAsync();
    }

    public final void loadMarkers() {
        Bundle args = getArguments();
        String mapKey = args == null ? null : args.getString("intent_belsatro_key");

        BelsatroRealmHelper.read(transaction -> {
            RealmResults<BelsatroMapMarkerData> markersResults = transaction.where(BelsatroMapMarkerData.class)
                    .equalTo("mapKey", mapKey)
                    .findAll();
            if (markersResults != null) {
                return transaction.copyFromRealm(markersResults);
            } else
                return null;
        }).onResult(data -> {
            // The list is replaced under the lock because findFavouriteMarkers may iterate it
            // inside a background read.
            synchronized (markers) {
                markers.clear();
                markers.addAll(data);
            }
            // Calling updateContent again now finds mapData set and pushes everything to the view.
            updateContent();
        }).runTransactionAsync();
    }

    public void onMarkerPointSelect(BelsatroMapMarkerData marker) {
        if (mapView == null || marker == null || marker.getPoints().isEmpty())
            return;

        // Only markers of type "point" get the selected icon; other types only move the camera.
        if (mapView != null && "point".equals(marker.getType())) {
            mapView.changeMarkerIcon(marker);
        }
        // The camera moves to the marker's first point only when the map's controls allow moving
        // the map.
        if (mapData != null && mapData.getControls() != null && mapData.getControls().isMapMoveEnabled()) {
            BelsatroMapPoint point = marker.getPoints().first();
            mapView.animateCamera(point);
        }
    }

    public void onMarkerItemSelect(BelsatroMapMarkerData marker) {
        if (marker == null || marker.getPoints().isEmpty()) return;
        if (mapData == null) return;
        if (mapView == null ) return;
        BelsatroMapPoint point = marker.getPoints().first();
        //Check if marker has a specific zoom value else use the controls zoom value
        if (marker.getZoomMax() <= 0 && mapData.getControls() == null) {
            mapView.animateCamera(point);
            return;
        }
        // The marker's own zoom wins when it is positive. For example, marker zoomMax 0 with
        // controls zoomMax 15 gives focusMarker(point, 15f), while marker zoomMax 12 gives 12f.
        int zoom = marker.getZoomMax() <= 0 ? mapData.getControls().getZoomMax() : marker.getZoomMax();
        mapView.focusMarker(point, (float) zoom);
    }

    public final void filterFavouriteMarkers() {
        BelsatroRealmHelper.read(this::findFavouriteMarkers).onResult(this::showMarkers).runTransactionAsync();
    }

    public final List<BelsatroMapMarkerData> findFavouriteMarkers(Realm realm) {
        // The favourites are live results, so they are only read inside this transaction.
        List<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class)
                .equalTo("type", "mapItem")
                .findAll();
        List<BelsatroMapMarkerData> favouriteMarkers = new ArrayList<>();
        synchronized (markers) {
            for (BelsatroMapMarkerData marker : markers) {
                for (BelsatroFavouriteData favouriteData : favourites) {
                    // Markers are matched to favourites by key, so a marker is added once for each
                    // matching favourite.
                    if (favouriteData.getKey().equals(marker.getKey()))
                        favouriteMarkers.add(marker);
                }
            }
        }

        return favouriteMarkers;
    }

    public final void showMarkers(List<BelsatroMapMarkerData> markersToShow) {
        if (mapView == null) return;
        // Existing markers are removed first, so only the given list stays on the map. An empty
        // list leaves the map blank.
        mapView.removeAllMarkers();
        if (!markersToShow.isEmpty())
            mapView.applyMarkers(markersToShow);
    }

    public void showOnlyFavouritesMarkerPoint(boolean show) {
        if (mapView == null) return;
        if (show)
            filterFavouriteMarkers();
        else
            mapView.applyMarkers(markers);
    }

    public void setOnMapClickListener(BelsatroResultListener<LatLng> listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(BelsatroResultListener<BelsatroMapMarkerData> listener) {
        this.markerClickListener = listener;
    }

    public void update() {
        // Setting mapData to null makes updateContent read the map and its markers again.
        mapData = null;
        updateContent();
    }

    public void updateMarkerList(List<BelsatroMapMarkerData> markers) {
        // Marker lists that arrive before the map view exists are dropped, not kept for later.
        if (markers == null || mapView == null) return;
        synchronized (this.markers) {
            this.markers.clear();
            if (mapView!=null) {
                mapView.removeAllMarkers();
            }
            this.markers.clear();
            this.markers.addAll(markers);
        }
        // The map is drawn from the fragment's own copy, so changes the caller makes to the passed
        // list afterwards don't affect the drawn markers.
        mapView.applyMarkers(this.markers);
    }
}
