package com.belsatro.sdk.util.view.navigation;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

/**
 * Hears the navigation items of a {@link BelsatroNavigationLayout} (or a lone
 * {@link BelsatroNavigationView}) that open their content in a frame of the current screen.
 */
public interface OnNavigationDataListener {

    /**
     * An item was chosen whose content goes into the frame.
     *
     * @param targetFrame    the item's target frame, "main" when it names none
     * @param navigationData the chosen item
     */
    void onNavigationClick(String targetFrame, BelsatroNavigationData navigationData);

    /**
     * The frame's content is about to be replaced, so it can be hidden meanwhile. Nothing by
     * default.
     */
    default void onHideNavigation(String targetFrame) {
    }
}
