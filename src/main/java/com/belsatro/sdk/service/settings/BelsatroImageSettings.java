package com.belsatro.sdk.service.settings;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.log.QLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pick-image listeners by request id. A screen that asks for an image registers its listener
 * under the id it passes to the image selection (OnBelsatroContentClick.setImageRequestID); the
 * selection reports its result under that id and every listener of the id receives it.
 * <p>
 * Results reach the listeners on the UI thread: at once when reported there, posted otherwise.
 */
public class BelsatroImageSettings {

    private static final String TAG = "C-ImageSettings";

    private final Map<Integer, List<PickImageListener>> listeners = new ConcurrentHashMap<>();

    /**
     * A listener is held once per id; adding it again changes nothing. Null is ignored.
     */
    public void addImagePickListener(int requestId, @Nullable PickImageListener listener) {
        if (listener == null) return;
        List<PickImageListener> list = listeners.computeIfAbsent(requestId, id -> new CopyOnWriteArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    public void removeImagePickListener(int requestId, @Nullable PickImageListener listener) {
        List<PickImageListener> list = listeners.get(requestId);
        if (list == null) return;
        list.remove(listener);
        if (list.isEmpty()) listeners.remove(requestId, list);
    }

    /**
     * One image was chosen: its key goes to onImagePicked of the id's listeners.
     */
    public void onImagePicked(int requestId, String imageKey) {
        QLog.d(TAG, "[%s] image picked: %s", requestId, imageKey);
        dispatch(requestId, listener -> listener.onImagePicked(imageKey));
    }

    /**
     * Several images were chosen: their keys go to onMultipleImagesPicked of the id's listeners.
     */
    public void onMultipleImagesSelected(int requestId, String[] imageKeys) {
        QLog.d(TAG, "[%s] %d images picked", requestId, imageKeys != null ? imageKeys.length : 0);
        dispatch(requestId, listener -> listener.onMultipleImagesPicked(imageKeys));
    }

    /**
     * The selection ended without an image: onImagePickCanceled of the id's listeners.
     */
    public void onImageSaveCanceled(int requestId) {
        QLog.d(TAG, "[%s] image pick canceled", requestId);
        dispatch(requestId, PickImageListener::onImagePickCanceled);
    }

    private interface ListenerCall {
        void call(PickImageListener listener);
    }

    /**
     * Calls the listeners registered when the result arrives; a listener that removes itself
     * during the call does not disturb the others.
     */
    private void dispatch(int requestId, ListenerCall call) {
        final List<PickImageListener> list = listeners.get(requestId);
        if (list == null || list.isEmpty()) return;
        final Runnable task = () -> {
            for (PickImageListener listener : list) {
                call.call(listener);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            BelsatroWorkService.runOnUiThread(task);
        }
    }
}
