package com.belsatro.sdk.util.engine;

import scaletype.ScaleTypeParser;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.belsatro.sdk.R;

public class ImageUtilEngine extends ViewUtilEngine<ImageView> {

    public ImageUtilEngine(ImageView view) {
        super(view);
    }

    public ImageView.ScaleType getScaleType(String scale) {
        return ScaleTypeParser.parse(scale);
    }

    public ImageUtilEngine changeIconTint(Integer color) {
        return changeIconTint(true, color);
    }

    public ImageUtilEngine changeIconTint(boolean animate, Integer color) {
        final ImageView imageView = getView();
        if (imageView == null) {
            return this;
        }
        // The tag holds the last color this engine applied. Any other type stored under
        // color_tag_id would fail this cast.
        Object tagColorObject = imageView.getTag(R.id.color_tag_id);
        Integer colorTagId = (Integer) tagColorObject;
        return changeIconTint(animate, color, colorTagId);
    }

    public ImageUtilEngine changeIconTint(boolean animate, Integer color, Integer previousColor) {
        final ImageView imageView = getView();
        if (imageView == null) {
            return this;
        }
        // The tag is updated before any early return, so the next call animates from this color. A
        // null color clears it.
        imageView.setTag(R.id.color_tag_id, color);
        if (color == null) {
            imageView.setColorFilter(null);
            return this;
        }

        if (!animate || previousColor == null) {
            imageView.setColorFilter(color);
            return this;
        }

        // If the color is unchanged, nothing is animated and the current filter stays.
        if (!previousColor.equals(color)) {
            // Animates through ImageView's colorFilter setter between the two ARGB colors over 300
            // ms.
            final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    imageView,
                    PropertyValuesHolder.ofObject("colorFilter", new ArgbEvaluator(), previousColor, color));
            objectAnimator.setDuration(300L);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.start();
        }

        return this;
    }
}
