/*
 * Each of the three constructors runs the matching parent constructor and then sets image modifier
 * 1, so every instance ends construction with that modifier.
 */
package com.belsatro.sdk.service.image;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * A {@link BelsatroImageView} always cut to a circle (image modifier 1).
 */
public class BelsatroRoundImageView extends BelsatroImageView {

    public BelsatroRoundImageView(Context context) {
        super(context);
        // Java runs super first, so this comes after any setup the parent constructor does.
        setImageModifiers(1);
    }

    public BelsatroRoundImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setImageModifiers(1);
    }

    public BelsatroRoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageModifiers(1);
    }
}
