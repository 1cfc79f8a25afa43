/*
 * Holds an action read from JSON through Gson: an internal URL, a redirect target and two flags,
 * blacklisted and open-in-browser. SerializedName maps the snake_case keys to these fields, and
 * Expose marks them for Gson configurations that require it. Getters and setters only read and
 * write the fields.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebInterceptActionData {

    @Expose
    @SerializedName("internal_url")
    private String internalUrl;

    @Expose
    @SerializedName("redirect")
    private String redirect;

    /**
     * When the key is absent from the JSON, this and the next flag keep the Java default of false.
     */
    @Expose
    @SerializedName("is_black_list")
    private boolean isBlackList;

    @Expose
    @SerializedName("is_open_in_browser")
    private boolean isOpenInBrowser;

    public String getInternalUrl() {
        return internalUrl;
    }

    public String getRedirect() {
        return redirect;
    }

    public boolean isBlackList() {
        return isBlackList;
    }

    public boolean isOpenInBrowser() {
        return isOpenInBrowser;
    }

    public void setBlackList(boolean blackList) {
        isBlackList = blackList;
    }

    public void setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
    }

    public void setOpenInBrowser(boolean openInBrowser) {
        isOpenInBrowser = openInBrowser;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

}
