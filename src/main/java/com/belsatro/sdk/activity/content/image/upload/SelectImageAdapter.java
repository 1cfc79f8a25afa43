/*
 * Drives the image grid of the select screen. It places a camera row and a gallery row as the
 * first headers, plus an optional empty row, ahead of the images. Taps on images either toggle the
 * checkbox in multi-select mode or report the image key to a weakly held PickImageListener.
 * Successful selection changes are forwarded to every MultiSelectListener that is still reachable.
 */
package com.belsatro.sdk.activity.content.image.upload;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.util.BelsatroValues;
import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.MultiSelectListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectImageAdapter extends AbstractImageRecyclerAdapter {

    /**
     * Held weakly, so the owner must keep a strong reference to the listener itself; once it is
     * collected, taps are silently ignored.
     */
    public WeakReference<PickImageListener> imageSelectListenerRef;
    public final View cameraRow;
    public final View galleryRow;

    public final ArrayList<WeakReference<MultiSelectListener>> selectedListeners = new ArrayList<>();

    /**
     * The header rows get default OnBelsatroContentClick handlers for requestId; setOnCameraClick
     * and setOnGalleryClick replace them.
     */
    public SelectImageAdapter(Activity activity, boolean allowEmpty, int requestId) {
        super(activity);
        cameraRow = LayoutInflater.from(activity).inflate(R.layout.camera_add_row, null, false);
        cameraRow.setOnClickListener(new OnBelsatroContentClick()
                .setImageRequestID(requestId)
                .setCameraOnly(true));
        addSmallHeader(0, cameraRow);

        galleryRow = LayoutInflater.from(activity).inflate(R.layout.gallery_add_row, null, false);
        galleryRow.setOnClickListener(new OnBelsatroContentClick()
                .setImageRequestID(requestId)
                .setGalleryOnly(true));
        addSmallHeader(1, galleryRow);

        // The empty row reports a pick with a null key, meaning no image was chosen.
        if (allowEmpty) {
            View emptyAddRow = LayoutInflater.from(activity).inflate(R.layout.empty_add_row, null, false);
            View.OnClickListener listener = view -> {
                if (imageSelectListenerRef != null) {
                    PickImageListener pickListener = imageSelectListenerRef.get();
                    if (pickListener != null) {
                        pickListener.onImagePicked(null);
                    }
                }
            };
            emptyAddRow.findViewById(R.id.add_row_button).setOnClickListener(listener);
            addSmallHeader(2, emptyAddRow);
        }
    }

    public void addSelectedListener(MultiSelectListener listener) {
        selectedListeners.add(new WeakReference<>(listener));
    }

    @Override
    public void onItemClick(ImageViewHolder viewHolder, BelsatroImageData data) {
        if (data == null || !data.isValid()) {
            return;
        }
        if (isSelectMultipleAllowed) {
            viewHolder.multiSelectCheckBox.setChecked(!viewHolder.multiSelectCheckBox.isChecked());
        } else if (imageSelectListenerRef != null) {
            PickImageListener listener = imageSelectListenerRef.get();
            if (listener != null) {
                listener.onImagePicked(data.getImageKey());
            }
        }
    }

    @Override
    public boolean onItemSelected(boolean state, long id) {
        boolean result = super.onItemSelected(state, id);
        if (result) {
            for (WeakReference<MultiSelectListener> listenerRef : selectedListeners) {
                MultiSelectListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onItemSelected(state, id);
                }
            }
        }
        return result;
    }

    public void setImageSelectListener(PickImageListener listener) {
        this.imageSelectListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void bindImageView(int position, ImageViewHolder viewHolder, BelsatroImageData object) {
        if (object == null) {
            return;
        }
        viewHolder.imageKey = object.getImageKey();
        if (edit) {
            viewHolder.deleteLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteLayout.setVisibility(View.GONE);
        }

        object.getImageChooser()
                .sampleSize(BelsatroValues.IMAGE_SIZE_SMALL)
                .setEnterAnimation(viewHolder.enterAnimation)
                .to(viewHolder.image);
    }

    public void setOnCameraClick(View.OnClickListener listener) {
        cameraRow.setOnClickListener(listener);
    }

    public void setOnGalleryClick(View.OnClickListener listener) {
        galleryRow.setOnClickListener(listener);
    }
}
