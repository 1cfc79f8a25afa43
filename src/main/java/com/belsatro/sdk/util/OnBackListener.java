package com.belsatro.sdk.util;

/**
 * Lets a fragment or helper handle the system back press and the toolbar up click before the
 * hosting activity does.
 */
public interface OnBackListener {

    /**
     * @return true when the back press was handled here and the activity should do nothing more
     */
    boolean onBackPressed();

    /**
     * @return true when the up click was handled here and the activity should do nothing more
     */
    boolean onUpClick();
}
