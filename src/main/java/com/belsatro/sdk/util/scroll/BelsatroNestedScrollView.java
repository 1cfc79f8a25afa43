package com.belsatro.sdk.util.scroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The SDK's NestedScrollView, e.g. the participant screen's bottom sheet; it adds nothing to
 * NestedScrollView.
 */
public class BelsatroNestedScrollView extends NestedScrollView {

    public BelsatroNestedScrollView(Context context) {
        super(context);
    }

    public BelsatroNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
