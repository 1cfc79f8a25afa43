package com.belsatro.sdk.util.engine;

import Z5.a_2;
import Z5.c_2;

/**
 * Plain data holder with no checks. Unset strings stay null and both flags default to false until
 * set.
 */
public class WebInterceptActionData {

    @a_2
    @c_2("internal_url")
    private String internalUrl;

    @a_2
    @c_2("redirect")
    private String redirect;

    @a_2
    @c_2("is_black_list")
    private boolean isBlackList;

    @a_2
    @c_2("is_open_in_browser")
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
