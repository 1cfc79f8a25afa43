package com.belsatro.sdk.service.analytics;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.ssf.PostSSF;
import com.belsatro.sdk.util.CTextUtils;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Where analytics events go: every event is written to the log (QLog) with the screen's current
 * UTM; the app-open event ("app", action "open") is also posted to the server with
 * {@link PostSSF}, but only while the user's consent allows it.
 * <p>
 * Consent: when the app data has a start consent, analytics need the user's yes to it; without a
 * start consent they are allowed.
 */
public class BelsatroAnalyticService {

    private static final String TAG = "C-AnalyticService";

    /** UTMs set by the open screens, the latest last. Guarded by itself. */
    private static final List<String> utms = new ArrayList<>();

    /** Whether consent allows sending; null until read from the realm. */
    private static volatile Boolean consentGiven;

    private BelsatroAnalyticService() {
    }

    /**
     * The UTM of the screen now shown; events carry the latest one set and not yet removed.
     */
    public static void setUTM(String utm) {
        if (CTextUtils.isEmpty(utm)) return;
        synchronized (utms) {
            utms.add(utm);
        }
    }

    /**
     * Removes the latest entry of this UTM, e.g. when its screen closes; null is ignored.
     */
    public static void removeUTM(String utm) {
        if (utm == null) return;
        synchronized (utms) {
            int index = utms.lastIndexOf(utm);
            if (index >= 0) utms.remove(index);
        }
    }

    /**
     * Reads the user's consent again from the realm, e.g. after new app data or consent answers.
     */
    public static void updateAnalyticConsent() {
        BelsatroRealmHelper.read(BelsatroAnalyticService::isConsentGiven)
                .onResult(given -> {
                    consentGiven = given;
                    QLog.d(TAG, "Analytic consent[%s]", given);
                })
                .runTransactionAsync();
    }

    /**
     * Logs one event built by {@link CABuilder}.
     *
     * @param startTime when the measured time began, -1 for no duration
     */
    static void logEvent(String name, String action, Map<String, Object> data, long startTime) {
        JsonObject event = new JsonObject();
        event.addProperty("event", name);
        if (action != null) event.addProperty("action", action);
        JsonObject values = new JsonObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                values.addProperty(entry.getKey(), (Number) value);
            } else if (value instanceof Boolean) {
                values.addProperty(entry.getKey(), (Boolean) value);
            } else {
                values.addProperty(entry.getKey(), String.valueOf(value));
            }
        }
        event.add("data", values);
        String utm;
        synchronized (utms) {
            utm = utms.isEmpty() ? null : utms.get(utms.size() - 1);
        }
        if (utm != null) event.addProperty("utm", utm);
        if (startTime >= 0) event.addProperty("duration", System.currentTimeMillis() - startTime);

        QLog.d(TAG, "Analytic event: %s", event.toString());

        if ("app".equals(name) && "open".equals(action)) sendAppOpen();
    }

    private static void sendAppOpen() {
        Boolean given = consentGiven;
        if (given != null) {
            if (given) new PostSSF().runRequest();
            return;
        }
        BelsatroRealmHelper.read(BelsatroAnalyticService::isConsentGiven)
                .onResult(result -> {
                    consentGiven = result;
                    if (Boolean.TRUE.equals(result)) new PostSSF().runRequest();
                })
                .runTransactionAsync();
    }

    /**
     * True without a start consent in the app data; otherwise only when the user answered it yes.
     */
    private static boolean isConsentGiven(Realm realm) {
        BelsatroAppData appData = BelsatroAppData.getAppData(realm, BelsatroSDK.getAppKey());
        ConsentSettingsData settings = appData != null ? appData.getConsent() : null;
        BelsatroConsentData startConsent = settings != null ? settings.getStartConsent() : null;
        if (startConsent == null || startConsent.getKey() == null) return true;
        BelsatroUserConsentData answer = realm.where(BelsatroUserConsentData.class)
                .equalTo("consentKey", startConsent.getKey())
                .findFirst();
        return answer != null && answer.isConsent();
    }
}
