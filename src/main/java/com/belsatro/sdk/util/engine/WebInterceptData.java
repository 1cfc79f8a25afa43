package com.belsatro.sdk.util.engine;

import Z5.a_2;
import Z5.c_2;

/**
 * Plain data holder with no checks. Every string field and the action stay null until set, so
 * readers must handle null.
 */
public class WebInterceptData {

    @a_2
    @c_2("scheme")
    private String scheme;

    @a_2
    @c_2("host")
    private String host;

    @a_2
    @c_2("id")
    private String id;

    @a_2
    @c_2("regex")
    private String regex;

    @a_2
    @c_2("action")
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
