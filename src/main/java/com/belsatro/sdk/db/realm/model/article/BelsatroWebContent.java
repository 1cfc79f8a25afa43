package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Realm model for web content: a page address, or embed code shown when there is no address (as
 * BelsatroWebFragment chooses between them), and the controls bar to show with it. Held by "web"
 * article fields and by navigation items that open a web page.
 */
public class BelsatroWebContent extends RealmObject {

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("embed")
    private String embed;

    /**
     * Null when no controls bar is shown.
     */
    @Expose
    @SerializedName("controls")
    private BelsatroWebControls controls;

    public BelsatroWebContent() {
    }

    public String getUrl() {
        return url;
    }

    public String getEmbed() {
        return embed;
    }

    public BelsatroWebControls getControls() {
        return controls;
    }
}
