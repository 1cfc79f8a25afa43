/*
 * Builds a map-marker bitmap from one marker's data. It inflates a layout with an icon view and an
 * image view, fills them with the marker's pictures, draws the measured layout into a transparent
 * bitmap, saves it as a PNG in the app cache and hands it to a listener. loadMarker starts the
 * flow through the work service: a cached file is decoded and returned directly, while a miss runs
 * loadImages. Each image callback sets its flag and calls renderIfReady, which draws only once
 * both flags are set. The listener should be set with onMarkerIconReady before loadMarker, since
 * results go to whatever listener is set at that moment.
 */
package com.belsatro.sdk.activity.content.map.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapMarkerData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class BelsatroMarker {

    public static final BelsatroImageService imageService = BelsatroImageService.getInstance();
    private static final String              tag          = "C-CustomMarker";
    public final BelsatroMapMarkerData       markerData;
    public final ImageView                   iconView;
    public final ImageView                   imageView;
    public final View                        markerView;
    public final String                      cacheKey;
    public       BelsatroResultListener<Bitmap> markerIconListener;
    public       boolean                     iconLoaded = false;
    public       boolean                     imageLoaded = false;

    public BelsatroMarker( BelsatroMapMarkerData markerData ) {
        this.markerData = markerData;
        // The update timestamp is part of the file name, so an edited marker gets a new cache file
        // instead of reusing an old bitmap; key "a" updated at unix time 42 gives "a-42".
        this.cacheKey = markerData.getKey() + "-" + BelsatroUtil.time( ).getUnixTimestamp(markerData.getUpdated());
        markerView = View.inflate( BelsatroSettings.getContext(), R.layout.belsatro_map_marker_layout, null);
        iconView = ( ImageView ) markerView.findViewById(R.id.map_marker_icon);
        imageView = ( ImageView ) markerView.findViewById(R.id.map_marker_image);
    }

    public final void loadImages( ) {

        ImageIdentifierInterface image = markerData.getImage();
        ImageIdentifierInterface icon = markerData.getMarkerIcon();

        // With no pictures at all the default pin is shown and both flags are set at once, so
        // rendering happens immediately without waiting for a callback.
        if(image == null && icon == null) {
            imageLoaded = true;
            iconLoaded = true;

            iconView.setImageResource(R.drawable.belsatro_marker_pin);

            renderIfReady();
            return;
        }

        // True only when the icon is the sole picture; the image-only and both-present cases are
        // handled by the other branches.
        boolean loadIcon = icon != null && image == null;

        // Image only: the default pin fills the icon slot, so the single image callback must set
        // both flags or renderIfReady would never draw.
        if(image != null && icon == null) {
            iconView.setImageResource(R.drawable.belsatro_marker_pin);

            image.getImageChooser()
                    .setImageServiceListener((success, loadedImage, drawable) -> {
                        imageLoaded = true;
                        iconLoaded = true;
                        renderIfReady();
                    }).to( imageView );

        }else if (loadIcon){
            icon.getImageChooser()
                    .setImageServiceListener((success, loadedImage, drawable) -> {
                        iconLoaded = true;
                        imageLoaded = true;
                        renderIfReady();
                    }).to( iconView );
        }else
        {
            // Both pictures present: each callback sets only its own flag, and whichever finishes
            // second passes the guard and renders. The success argument is ignored, so a failed
            // load still counts as loaded and the marker renders without that picture.
            image.getImageChooser()
                    .setImageServiceListener((success, loadedImage, drawable) -> {
                        imageLoaded = true;
                        renderIfReady();
                    }).to( imageView );

            icon.getImageChooser()
                    .setImageServiceListener((success, loadedImage, drawable) -> {
                        iconLoaded = true;
                        renderIfReady();
                    }).to( iconView );
        }
    }

    public final void renderIfReady( ) {

        if( iconLoaded && imageLoaded ) {
            QLog.d( tag, "all Image are loaded of %s", markerData.getKey() );

            // UNSPECIFIED lets the layout take its natural size; measure and then layout must run
            // before draw, or the view has no size to render.
            int     widthSpec  = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
            int     heightSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );

            markerView.measure(widthSpec, heightSpec);
            int width = markerView.getMeasuredWidth();
            int height = markerView.getMeasuredHeight();

            markerView.layout(0, 0, width, height);

            // The layout must measure to a non-zero size, because Bitmap.createBitmap rejects a
            // zero width or height.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // A fully transparent start keeps the areas outside the drawn views see-through on the
            // map.
            bmp.eraseColor(0x00000000);
            Canvas canvas = new Canvas(bmp);
            markerView.draw( canvas);

            // Writing the PNG is handed to the work service; the listener gets the bitmap only
            // from saveToCache, after the write attempt.
            BelsatroWorkService.execute(()-> saveToCache( bmp ));
        } else {
            QLog.d( tag, "all Image are loaded of %s", markerData.getTitle() );
        }
    }

    public void loadMarker( ) {
        BelsatroWorkService.execute( this::loadFromCache );
    }

    public BelsatroMarker onMarkerIconReady( BelsatroResultListener<Bitmap> listener ) {
        markerIconListener = listener;
        return this;
    }

    /**
     * Looks for markers/<cacheKey> in the app cache dir. A missing or undecodable file leaves the
     * bitmap null and falls back to loadImages. A hit with no listener set ends here and returns
     * nothing.
     */
    public final void loadFromCache( ) {
        File cacheDir = new File( BelsatroSettings.getContext().getCacheDir(), "markers/" );
        if( cacheDir.mkdirs() ) QLog.d( tag, "Created dir [%s] markers/", cacheDir.getAbsolutePath() );
        File markerFile = new File( cacheDir, cacheKey );
        Bitmap bitmap = null;
        if( markerFile.exists() ) {
            QLog.d( tag, "Found marker : %s", markerFile.getAbsolutePath() );
            bitmap = imageService.getBitmap(markerFile );
        }
        if( bitmap != null ) {
            if( markerIconListener == null ) return;
            markerIconListener.onResult( bitmap );
        } else {
            loadImages( );
        }
    }

    public final void saveToCache( Bitmap bitmap ) {
        File cacheDir = new File( BelsatroSettings.getContext().getCacheDir(), "markers/" );
        if( cacheDir.mkdirs() ) QLog.d( tag, "Created dir [%s] markers/", cacheDir.getAbsolutePath() );

        File markerFile = new File( cacheDir, cacheKey );

        OutputStream out = null;
        try {
            out = new FileOutputStream(markerFile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch (IOException e) {
            QLog.w( e, tag, "Problem getting image");
        } finally {
            BelsatroUtil.file().close( out );
        }

        if( markerFile.exists() ) QLog.d( tag, "Create marker : %s", markerFile.getAbsolutePath() );
        // The listener is called even if the write threw, so the marker still shows; only the
        // cache entry is missing then.
        if( markerIconListener != null ) {
            markerIconListener.onResult( bitmap );
        }
    }

}
