package splash;

import com.belsatro.studio.splash.AbstractSplashFragment;

/**
 * The app's own splash screen, made by AppSplashFactory. It keeps every default of
 * AbstractSplashFragment: the studio splash layout, a 600 ms minimum duration, automatic
 * navigation to the start screen and no extra splash tasks. Override those hooks here to change
 * the splash.
 */
public class AppSplashFragment extends AbstractSplashFragment {

    public AppSplashFragment() {
        super();
    }
}
