package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.log.QLog;

import io.realm.Realm;

/**
 * Stores the user's consent answers as BelsatroUserConsentData, one row per consent key with the
 * version of the consent that was answered, so a newer version asks again (SplashActivity).
 */
public class BelsatroConsentSettings {

    private static final String TAG = "C-ConsentSettings";

    /**
     * Stores the answer to a consent or sub-consent through the caller's realm, which must be in a
     * write transaction. A mandatory sub-consent is always stored as accepted. With
     * updateNestedConsents, the sub-consents of a consent get the same answer (mandatory ones stay
     * accepted). A null consent or one without a key stores nothing.
     */
    public void saveConsentInTransaction(BelsatroConsentInterface consent, boolean accepted, boolean updateNestedConsents, Realm realm) {
        if (consent == null || consent.getKey() == null) return;

        boolean value = accepted;
        if (consent instanceof BelsatroSubConsentData && ((BelsatroSubConsentData) consent).isMandatory()) {
            value = true;
        }

        BelsatroUserConsentData userConsent = new BelsatroUserConsentData();
        userConsent.setConsentKey(consent.getKey());
        userConsent.setConsent(value);
        userConsent.setVersion(consent.getVersion());
        realm.copyToRealmOrUpdate(userConsent);
        QLog.d(TAG, "Consent[%s] v%d: %s", consent.getKey(), consent.getVersion(), value);

        if (updateNestedConsents && consent instanceof BelsatroConsentData) {
            for (BelsatroSubConsentData subConsent : ((BelsatroConsentData) consent).getSubConsents()) {
                saveConsentInTransaction(subConsent, accepted, false, realm);
            }
        }
    }

    /**
     * To be called once answers are stored: the services that depend on consent read them again.
     */
    public void updateUserConsents() {
        BelsatroAnalyticService.updateAnalyticConsent();
    }
}
