/*
 * Stores a JSON payload as raw text in a Realm object and parses it back on demand.
 */
package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.service.log.QLog;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class BelsatroCustomData extends RealmObject {

    private static final String TAG = "BelsatroCustomData";

    private String customData;

    /**
     * Parses on every call; null text, or text that is not a JSON object, such as an array, gives
     * null.
     */
    public JSONObject getJSON() {
        if (customData == null) return null;
        try {
            return new JSONObject(customData);
        } catch (JSONException e) {
            QLog.w(TAG, "Unable to make custom data JSON");
        }
        return null;
    }

    public String getString() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
