package com.belsatro.sdk.db.realm.model.convo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One message of a convo channel. actorType is "user" for the user's own messages and "bot" for
 * the replies; messages are shown in order of created.
 */
public class ConvoMessageData extends RealmObject {

    @Expose
    @PrimaryKey
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("channel_key")
    private String channelKey;

    @Expose
    @SerializedName("actor_type")
    private String actorType;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("created")
    private Date created;

    public String getKey() {
        return key;
    }

    public String getActorType() {
        return actorType;
    }

    public void setActorType(String actorType) {
        this.actorType = actorType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
