// Stand-in for TouchImageView's OnTouchImageViewListener (com.ortiz.touchview is not served).
package com.ortiz.touchview;

public interface OnTouchImageViewListener {

    /** Called after each touch event the view handles. */
    void onMove();
}
