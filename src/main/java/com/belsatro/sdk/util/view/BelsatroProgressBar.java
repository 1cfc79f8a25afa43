package com.belsatro.sdk.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

/**
 * A horizontal progress bar (for vote shares in results): without a style of its own it takes the
 * platform's horizontal bar style rather than the spinning circle, with a maximum of 100.
 */
public class BelsatroProgressBar extends ProgressBar {

    public BelsatroProgressBar(Context context) {
        this(context, null);
    }

    public BelsatroProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public BelsatroProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
    }
}
