/*
 * Declares only String constants, each the literal key under which a value is put into an Intent
 * extra or Bundle and read back out. Sender and receiver match on the string value, not on the
 * constant's name, so changing a value separates callers built against the old and new strings.
 */
package com.belsatro.sdk.activity;

/**
 * Listing of keys used in data transmission via intents, bundles, or other common data structures.
 *
 */

public final class BelsatroIntentKeys {

    /**
     * Most values carry the intent_ prefix, but SCREEN_KEY, SHOP_REDIRECT, AUTO_PLAY and
     * MANAGE_SUBSCRIPTION do not; keep each value exactly as written, because readers match it
     * literally.
     */
    public static final String KEY = "intent_belsatro_key";
    public static final String TITLE = "intent_title";
    public static final String SUB_TITLE = "intent_sub_title";
    public static final String TEXT = "intent_text";
    public static final String DESCRIPTION = "intent_description";
    public static final String INTERNAL_URL = "intent_internal_url";
    public static final String ERROR_INTERNAL_URL = "intent_error_internal_url";
    public static final String SHARE_URL = "intent_share_url";
    public static final String SHARE_TEXT = "intent_share_text";
    public static final String CONTEST_TYPE = "intent_contest_type";
    public static final String CONTEST_KEY = "intent_contest_key";
    /**
     * The value is intent_chat_key even though the constant is named CONVO_CHANNEL; CONVO_KEY uses
     * intent_convo_key, so the two keys do not collide.
     */
    public static final String CONVO_CHANNEL_KEY = "intent_chat_key";
    public static final String PARTICIPANT_KEY = "intent_participant_key";
    public static final String ARTICLE_KEY = "intent_article_key";
    /**
     * Its value is intent_popup_bundle; refer to it by the constant rather than the literal.
     */
    public static final String DATA_BUNDLE = "intent_popup_bundle";
    public static final String IMAGE_KEY = "intent_image_key";
    public static final String IMAGE_URI_DATA = "intent_image_uri_data";
    public static final String URL = "intent_url";
    public static final String VIDEO_URL = "intent_video_url";
    public static final String IS_PLAYING = "intent_is_playing";
    public static final String OPAQUE = "intent_opaque";
    public static final String CONTROL_BAR_ENABLED = "intent_control_bar_enabled";
    public static final String INNER_NAVIGATION_ENABLED = "intent_inner_navigation_enabled";
    public static final String SCREEN_KEY = "screen_key";
    public static final String ALLOW_TITLE = "intent_allow_title";
    public static final String ALLOW_TEXT = "intent_allow_text";
    public static final String ALLOW_EMPTY = "intent_allow_empty";
    public static final String ALLOW_MULTI_SELECT = "intent_allow_multi_select";
    public static final String ALLOW_DELETE = "intent_allow_delete";
    public static final String POSITION = "intent_position";
    public static final String SELECTED = "intent_selected";
    public static final String IMAGE_REQUEST_ID = "intent_select_image_request_id";
    public static final String BELSATRO_CONTENT_TYPE = "intent_belsatro_content_type";
    public static final String NOTIFICATION_ID = "intent_notification_id";
    public static final String IN_SCREEN_FRAGMENT = "intent_in_screen_fragment";
    public static final String WEB_EMBED = "intent_web_embed";
    public static final String WEB_CONTROLS = "intent_web_controls";
    public static final String UPDATE_POLICY = "intent_update_policy";
    public static final String SHOP_REDIRECT = "shop_redirect";
    public static final String AUTO_PLAY = "auto_play";
    public static final String MANAGE_SUBSCRIPTION = "manage_subscription";
    public static final String OPEN_IN_BROWSER = "intent_open_in_browser";
    /**
     * The string repeats the constant's spelling; renaming the constant alone is harmless, but
     * editing the string changes the key.
     */
    public static final String RETAIN_CONTENT_TROUGH_ORIENTATION_CHANGE = "intent_retain_content_trough_orientation_change";
    public static final String CONVO_KEY = "intent_convo_key";
    public static final String FILE_EXTENSION = "intent_file_extension";
    public static final String LAUNCH_INTENT_EXTRAS = "intent_launch_intent_extras";
    public static final String IS_SWIPE_TO_CLOSE = "intent_is_swipe_to_close";
    public static final String SIGN_UP_CLOSE_AFTER_SUCCESS = "intent_sign_up_close_after_success";
}
