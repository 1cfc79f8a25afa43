/*
 * String identifiers for content types, used for the adapter's fragment switch, its per-type
 * defaults and the host factory. Matching is by exact string (SCREEN is also compared ignoring
 * case in the adapter), so the values here must equal the types that link resolution returns.
 */
package com.belsatro.sdk.activity.content;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsatroContentType {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            ARTICLE,
            FEED,
            PDF,
            SCREEN,
            SHOP,
            SUP,
            URL,
            WEB,
            WEB,
            MAP,
            CAMPAIGN,
            LOCAL_CAMPAIGN,
            SELECT_LOCATION,
            CONTEST,
            CONVENTION,
            SURVEY,
            CONSENT,
            PURCHASE_HISTORY,
            SELECT_IMAGE,
            VIDEO,
            SHARE,
            EDIT_CONTEST_PARTICIPANT,
            CUSTOM_CHROME_TAB,
            BROWSER,
            TRUSTED_WEB_ACTIVITY,
            ALTSCREEN,
            UPLOAD_IMAGE,
            PARTICIPANT,
            STUDIO,
            IMAGE,
            RE_AUTH,
            CONVO,
            UPDATE
    })
    public @interface ContentType {}

    public static final String SUP = "sup";
    public static final String VIDEO = "video";
    public static final String WEB = "web";
    public static final String URL = "url";
    public static final String MAP = "map";
    public static final String ARTICLE = "article";
    public static final String SCREEN = "screen";
    public static final String FEED = "feed";
    public static final String SHOP = "shop";
    public static final String PDF = "pdf";
    public static final String CONVO = "convo";
    public static final String IMAGE = "image";

    /**
     * Some values use hyphens and others underscores, and a value must be matched exactly as
     * written.
     */
    public static final String LOCAL_CAMPAIGN = "local-campaign";
    public static final String CAMPAIGN = "campaign";
    public static final String SELECT_LOCATION = "select_location";
    public static final String SURVEY = "survey";
    /**
     * The stored string differs from the constant's name, so compare with the constant rather than
     * a string built from the name.
     */
    public static final String PURCHASE_HISTORY = "pending_purchase";
    public static final String SELECT_IMAGE = "select_image";
    public static final String CONTEST = "contest";
    public static final String CONVENTION = "convention";
    public static final String PARTICIPANT = "participant";
    public static final String CONSENT = "consent";
    public static final String EDIT_CONTEST_PARTICIPANT = "edit_contest_participant";
    public static final String STUDIO = "studio";

    public static final String SHARE = "share";

    public static final String CUSTOM_CHROME_TAB = "cct";
    public static final String BROWSER = "browser";
    public static final String TRUSTED_WEB_ACTIVITY = "twa";
    public static final String ALTSCREEN = "altscreen";

    public static final String UPLOAD_IMAGE = "upload_image";
    public static final String RE_AUTH = "re-auth";
    public static final String UPDATE = "update";

}
