/*
 * Holds one entry read from JSON through Gson: a scheme, a host, an id, a regex kept as a raw
 * string and a nested action object. Gson builds the action as a WebInterceptActionData from its
 * JSON object. Nothing here compiles or applies the regex; the accessors only read and write the
 * fields.
 */
package com.belsatro.sdk.util.engine;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WebInterceptData {

    @Expose
    @SerializedName("scheme")
    private String scheme;

    @Expose
    @SerializedName("host")
    private String host;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("regex")
    private String regex;

    @Expose
    @SerializedName("action")
    private WebInterceptActionData action;

    public WebInterceptActionData getAction() {
        return action;
    }

    public String getHost() {
        return host;
    }

    public String getId() {
        return id;
    }

    public String getRegex() {
        return regex;
    }

    public String getScheme() {
        return scheme;
    }

    public void setAction(WebInterceptActionData action) {
        this.action = action;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

}
