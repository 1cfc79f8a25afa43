package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * What a consent and each of its sub-consents share: the checkbox view shows either, and the
 * consent manager stores the user's answer for either under its key and version.
 */
public interface BelsatroConsentInterface {

    String getKey();

    String getTitle();

    String getDescription();

    BelsatroStyle getStyle();

    boolean isDefaultSelected();

    /**
     * Stored with the user's answer; a newer version asks the user again.
     */
    int getVersion();
}
