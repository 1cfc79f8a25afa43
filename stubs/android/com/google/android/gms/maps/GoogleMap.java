// Stand-in for Google Maps' GoogleMap (play-services-maps is not served): draws nothing, but keeps
// what the app adds (markers, circles, polygons, polylines, each until its remove()), the listeners
// it sets, the camera position and the zoom preferences. A camera move takes effect at once and
// the camera-idle listener hears of it on the main thread afterwards, as with Maps. Lists and
// listeners are package-private fields, where a test in this package can read them or tap a shape.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCircleClickListener {
        void onCircleClick(@NonNull Circle circle);
    }

    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng point);
    }

    public interface OnMarkerClickListener {
        /** @return true when the app handled the click */
        boolean onMarkerClick(@NonNull Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(@NonNull Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(@NonNull Polyline polyline);
    }

    /** The zoom range of Maps' normal map type. */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();

    @Nullable
    OnCameraIdleListener cameraIdleListener;
    @Nullable
    OnCircleClickListener circleClickListener;
    @Nullable
    OnMapClickListener mapClickListener;
    @Nullable
    OnMarkerClickListener markerClickListener;
    @Nullable
    OnPolygonClickListener polygonClickListener;
    @Nullable
    OnPolylineClickListener polylineClickListener;

    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);

    GoogleMap() {
    }

    @NonNull
    public final Circle addCircle(@NonNull CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /**
     * @throws IllegalArgumentException when the options have no position, as with Maps
     */
    @Nullable
    public final Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    @NonNull
    public final Polygon addPolygon(@NonNull PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    @NonNull
    public final Polyline addPolyline(@NonNull PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Nothing is drawn, so the animation ends at once: the same as moveCamera. */
    public final void animateCamera(@NonNull CameraUpdate update) {
        moveCamera(update);
    }

    @NonNull
    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @NonNull
    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The zoom is kept within the zoom preferences. */
    public final void moveCamera(@NonNull CameraUpdate update) {
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, update.zoom));
        cameraPosition = CameraPosition.fromLatLngZoom(update.target, zoom);
        mainHandler.post(() -> {
            OnCameraIdleListener listener = cameraIdleListener;
            if (listener != null) {
                listener.onCameraIdle();
            }
        });
    }

    /**
     * Upper zoom bound for later camera moves; a bound below the lower one moves the lower one
     * too, as with Maps.
     */
    public final void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (minZoomPreference > this.maxZoomPreference) {
            minZoomPreference = this.maxZoomPreference;
        }
    }

    /**
     * Lower zoom bound for later camera moves; a bound above the upper one moves the upper one
     * too, as with Maps.
     */
    public final void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (maxZoomPreference < this.minZoomPreference) {
            maxZoomPreference = this.minZoomPreference;
        }
    }

    public final void setOnCameraIdleListener(@Nullable OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCircleClickListener(@Nullable OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public final void setOnMapClickListener(@Nullable OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnPolygonClickListener(@Nullable OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public final void setOnPolylineClickListener(@Nullable OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }
}
