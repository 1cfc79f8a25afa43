/*
 * Sets up the app when the process starts: it points the Firebase database helper at a URL from
 * resources, installs the app's content, contest, ad, video-player, toolbar and splash factories,
 * registers a listener for unauthorized votes, and logs in anonymously when no user is logged in.
 * The listener posts its work to the UI thread, where it shows a long toast and then opens the
 * profile screen.
 */
package com.belsatro.app;

import android.widget.Toast;

import com.belsatro.app.factory.AppAdFactory;
import com.belsatro.app.factory.AppContentFactory;
import com.belsatro.app.factory.AppContestFactory;
import com.belsatro.app.factory.AppSplashFactory;
import com.belsatro.app.factory.AppToolbarFactory;
import com.belsatro.app.factory.AppVideoPlayerFactory;
import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.vote.UnAuthorizedVoteListener;
import com.belsatro.studio.BelsatroStudioApplication;
import com.belsatro.studio.R;
import com.belsatro.studio.database.FirebaseDatabaseHelper;

public class StudioApplication extends BelsatroStudioApplication {

    private final UnAuthorizedVoteListener unAuthorizedVoteListener = new UnAuthorizedVoteListener() {

        // Built once with the profile URL and reused on each unauthorized vote.
        private final OnBelsatroContentClick profileClick = new OnBelsatroContentClick()
            .setInternalUrl("belsatro://studio/profile");

        private void showAnonymousVotingDisabled() {
            Toast.makeText(getApplicationContext(), R.string.belsatro_anonymous_voting_disabled, Toast.LENGTH_LONG).show();
            profileClick.onClick(null);
        }

        @Override
        public void onUnAuthorizedVote(String argument) {
            // The argument is ignored; only the UI thread does the toast and navigation, since
            // Toast must run on a thread with a Looper.
            BelsatroWorkService.runOnUiThread(this::showAnonymousVotingDisabled);
        }

    };

    @Override
    public void onCreate() {
        // The base setup runs before any factory or listener below is installed.
        super.onCreate();

        FirebaseDatabaseHelper.init(getString(R.string.firebase_url));

        BelsatroSettings.factory().setContentFactory(new AppContentFactory());
        BelsatroSettings.factory().setContestFactory(new AppContestFactory());
        BelsatroSettings.factory().setAdFactory(new AppAdFactory());
        BelsatroSettings.factory().setBelsatroVideoPlayerFactory(new AppVideoPlayerFactory());
        BelsatroSettings.factory().setToolbarFactory(new AppToolbarFactory());

        setSplashFactory(new AppSplashFactory());

        // Registered before the anonymous login below, so the listener is already set when voting
        // starts.
        BelsatroVoteService.getInstance().setUnAuthorizedVoteListener(unAuthorizedVoteListener);

        if (!BelsatroSettings.user().isLoggedIn()) { // Ensure that we have a user identity
            BelsatroSDK.loginProviderAnonymous();
        }
    }

}
