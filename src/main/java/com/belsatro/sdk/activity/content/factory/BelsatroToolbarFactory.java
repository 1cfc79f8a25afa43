package com.belsatro.sdk.activity.content.factory;

import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

/**
 * Lets the app adjust a screen's toolbar. BelsatroScreenActivity calls it after it has set the
 * toolbar up from the screen's toolbar data.
 */
public interface BelsatroToolbarFactory {

    /**
     * @param screenData  the screen being shown
     * @param toolbarData the toolbar data of the screen (may be null)
     * @param toolbar     the toolbar, already set up
     */
    void setupToolbar(BelsatroScreenData screenData, BelsatroToolbarData toolbarData, BelsatroToolbar toolbar);
}
