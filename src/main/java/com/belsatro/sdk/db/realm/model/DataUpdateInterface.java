package com.belsatro.sdk.db.realm.model;

import java.util.Date;

/**
 * A model that records when it was last updated on this device, so callers can tell whether its
 * stored data is due for a refresh.
 */
public interface DataUpdateInterface {

    /**
     * Local time of the last update, or null when none was recorded.
     */
    Date getInternalUpdateTime();

    void setInternalUpdateTime(Date date);
}
