// Stand-in for Google Maps' MapView (play-services-maps is not served): a plain FrameLayout that
// shows no map tiles. Its GoogleMap is made in onCreate (which the app forwards, as Maps requires);
// getMapAsync callbacks receive it on the main thread from then on, callbacks asked for earlier
// once it exists. After onDestroy no callback runs.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    @Nullable
    private GoogleMap map;

    public MapView(@NonNull Context context) {
        super(context);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Must be called on the main thread, as with Maps. */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (map != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    public void onDestroy() {
        waiting.clear();
        mainHandler.removeCallbacksAndMessages(null);
        map = null;
    }

    private void deliver(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            GoogleMap ready = map;
            if (ready != null) {
                callback.onMapReady(ready);
            }
        });
    }
}
