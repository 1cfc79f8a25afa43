/*
 * Wraps an ImageView through ViewUtilEngine and offers image choosers, scale-type parsing and icon
 * tint changes. A tint change records the requested color in a view tag, so the next change can
 * animate from it. The single running tint animation for each view sits in a shared static weak
 * map, so a newer change can finish an older one first. A null color clears the filter; with
 * animation off or no known previous color, the color is applied at once.
 */
package com.belsatro.sdk.util.engine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.service.image.ImageChooser;

import java.util.Map;
import java.util.WeakHashMap;

public class ImageUtilEngine extends ViewUtilEngine<ImageView> {

    // The tint animator currently running on each view.
    private static final Map<ImageView, ObjectAnimator> TINT_ANIMATORS = new WeakHashMap<>();

    public ImageUtilEngine() {
        super(null);
    }

    public ImageUtilEngine(ImageView view) {
        super(view);
    }

    /**
     * A chooser for the image in its default size (null image: a chooser of no image).
     */
    public ImageChooser getImageChooser(ImageIdentifierInterface image) {
        return new ImageChooser(image);
    }

    /**
     * A chooser for an image server key (or a local path).
     */
    public ImageChooser getImageChooserForKey(String imageKey) {
        return new ImageChooser(imageKey);
    }

    public ImageView.ScaleType getScaleType(String scale) {
        return StyleUtilEngine.toScaleType(scale, ImageView.ScaleType.FIT_CENTER);
    }

    public ImageUtilEngine changeIconTint(Integer color) {
        // Animates by default, starting from the color stored in the view's tag.
        return changeIconTint(true, color);
    }

    public ImageUtilEngine changeIconTint(boolean animate, Integer color) {
        final ImageView imageView = getView();
        if (imageView == null) {
            return this;
        }
        // The tag holds the color from the last call, or null if the view was never tinted, in
        // which case the color is set without animation.
        return changeIconTint(animate, color, (Integer) imageView.getTag(R.id.color_tag_id));
    }

    public ImageUtilEngine changeIconTint(boolean animate, Integer color, Integer previousColor) {
        final ImageView imageView = getView();
        if (imageView == null) {
            return this;
        }
        // Recorded before any early return, so clearing the tint with null also resets the
        // starting color of the next animation.
        imageView.setTag(R.id.color_tag_id, color);
        final ObjectAnimator runningAnimator = TINT_ANIMATORS.remove(imageView);
        if (runningAnimator != null) {
            // end() jumps the old animation to its final color and fires its end listener; its
            // entry is already out of the map, so that listener cannot remove a newer one.
            runningAnimator.end();
        }
        if (color == null) {
            imageView.setColorFilter(null);
            return this;
        }

        if (!animate || previousColor == null) {
            imageView.setColorFilter(color);
            return this;
        }

        // Equal colors start no animation and leave the current filter as it is.
        if (!previousColor.equals(color)) {
            // The animator calls the view's setColorFilter with ARGB-interpolated ints from
            // previousColor to color over 300 ms.
            final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    imageView,
                    PropertyValuesHolder.ofObject("colorFilter", new ArgbEvaluator(), previousColor, color));
            objectAnimator.setDuration(300L);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removes the entry only if it still belongs to this animator, so a newer
                    // animation registered for the same view stays tracked.
                    if (TINT_ANIMATORS.get(imageView) == animation) {
                        TINT_ANIMATORS.remove(imageView);
                    }
                }
            });
            TINT_ANIMATORS.put(imageView, objectAnimator);
            objectAnimator.start();
        }

        return this;
    }
}
