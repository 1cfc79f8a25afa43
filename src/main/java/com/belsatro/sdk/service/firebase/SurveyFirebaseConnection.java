package com.belsatro.sdk.service.firebase;

import com.belsatro.sdk.BelsatroSDK;

/**
 * Live connection to a survey: listens to "survey/{key}/updated" and, when that time grows,
 * loads the survey again from the backend and then runs the update listener.
 */
public class SurveyFirebaseConnection extends FirebaseConnection {

    private SurveyFirebaseConnection(String key) {
        super("survey", key);
    }

    public static SurveyFirebaseConnection init(String key) {
        return new SurveyFirebaseConnection(key);
    }

    @Override
    protected void reload() {
        BelsatroSDK.getSurvey(key)
                .setUpdateInterval(0)
                .onData(data -> notifyUpdate())
                .onError((code, message) -> onReloadFailed(code, message))
                .load();
    }
}
