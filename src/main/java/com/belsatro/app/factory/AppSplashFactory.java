/*
 * Creates a new app splash fragment on each request.
 */
package com.belsatro.app.factory;

import com.belsatro.studio.splash.AbstractSplashFragment;
import com.belsatro.studio.splash.BelsatroSplashFactory;

import splash.AppSplashFragment;

public class AppSplashFactory implements BelsatroSplashFactory {

    @Override
    public AbstractSplashFragment makeSplashFragment() {
        return new AppSplashFragment();
    }

}
