package com.belsatro.sdk.db.realm.model.article;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Realm model for which buttons the web screen's controls bar shows. Passed to BelsatroWebFragment
 * as JSON and read with a Gson that needs @Expose.
 */
public class BelsatroWebControls extends RealmObject {

    @Expose
    @SerializedName("refresh")
    private boolean refresh;

    @Expose
    @SerializedName("back")
    private boolean back;

    @Expose
    @SerializedName("forward")
    private boolean forward;

    @Expose
    @SerializedName("open_in_browser")
    private boolean openInBrowser;

    public BelsatroWebControls() {
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isBack() {
        return back;
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isOpenInBrowser() {
        return openInBrowser;
    }
}
