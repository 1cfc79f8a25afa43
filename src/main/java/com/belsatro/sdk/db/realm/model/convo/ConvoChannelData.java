package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One chat channel of a convo. Channels are listed newest first by their updated time.
 */
public class ConvoChannelData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("convo_key")
    private String convoKey;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("updated")
    private Date updated;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
