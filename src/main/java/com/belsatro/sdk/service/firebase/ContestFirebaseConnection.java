package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.service.settings.BelsatroSettings;

/**
 * Live connection to a contest: listens to "contest/{key}/updated" and, when that time grows,
 * loads the contest and then its participants (with their votes) again from the backend, then
 * runs the update listener. It starts only while the app config has contest connections on
 * (BelsatroSettings.config().isContestFirebaseConnectionEnabled()).
 */
public class ContestFirebaseConnection extends FirebaseConnection {

    private ContestFirebaseConnection(String key) {
        super("contest", key);
    }

    public static ContestFirebaseConnection init(String key) {
        return new ContestFirebaseConnection(key);
    }

    @Override
    protected boolean isEnabled() {
        return BelsatroSettings.config().isContestFirebaseConnectionEnabled();
    }

    @Override
    protected void reload() {
        BelsatroSDK.getContest(key)
                .setUpdateInterval(0)
                .onData(data -> BelsatroSDK.getContestParticipants(key, null)
                        .setUpdateInterval(0L)
                        .onData(participants -> notifyUpdate())
                        .onError((code, message) -> onReloadFailed(code, message))
                        .load())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }
}
