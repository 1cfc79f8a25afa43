/*
 * Supplies a toolbar setup hook whose body is empty, so the toolbar passed in is left unchanged.
 */
package com.belsatro.app.factory;

import com.belsatro.sdk.activity.content.factory.BelsatroToolbarFactory;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

public class AppToolbarFactory implements BelsatroToolbarFactory {

    @Override
    public void setupToolbar(BelsatroScreenData screenData, BelsatroToolbarData toolbarData, BelsatroToolbar toolbar) {
    }

}
