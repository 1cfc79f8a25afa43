package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.BelsatroCustomData;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A convo (chat) definition. Its channels are stored apart (ConvoChannelData, by convoKey); the
 * convo screen opens them only once the settings have loaded.
 */
public class ConvoData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("settings")
    private BelsatroCustomData settings;

    public BelsatroCustomData getSettings() {
        return settings;
    }
}
