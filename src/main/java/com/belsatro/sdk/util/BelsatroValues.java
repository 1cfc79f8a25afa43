package com.belsatro.sdk.util;

import com.belsatro.sdk.R;

public class BelsatroValues {

    public static final String BELSATRO_APP_ID = "com.belsatro.android";

    public static final String CONTEST_FEATURED = "featured";

    public static final String INTERNAL_ID = "internal_id";

    public static final String IMAGE_TRANSITION = "image_transition";

    public static final String MINI = "mini";
    public static final String MINI_VALUE = "true";

    public static final long SEARCH_DELAY = 600;

    public static final int DEFAULT_TIME_BEFORE_NOTIFICATION = 15;

    public static final boolean DEFAULT_IS_NOTIFICATION_ENABLED = true;

    public static final int ANIMATION_DURATION = 400;
    public static final int ANIMATION_DURATION_FAST = 300;

    public static final int RECOMMENDATION_COUNT = 3;
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int USERNAME_MIN_LENGTH = 2;

    /**
     * Binary kilobyte, so 2 * KB is 2048.
     */
    public final static int KB = 1024;

    /**
     * Renaming these keys makes values stored under the old names unreachable.
     */
    public static class PreferenceKeys {

        public static final String TIME_BEFORE_NOTIFICATION = "time_before_convention_notification";

        public static final String IS_CONVENTION_NOTIFICATION_ENABLED = "is_convention_notification_enabled";
    }

    /**
     * Header names used in requests to the Belsatro API.
     */
    public static class BelsatroApiHeader {

        /**
         * Username header name that is used when authenticating requests
         */
        public static final String USER = "X-Lovented-User";

        /**
         * Password header name that is used when authenticating requests
         */
        public static final String PASSWORD = "X-Lovented-Password";

        /**
         * Header name carrying the brand alongside the authentication headers.
         */
        public static final String BRAND = "belsatro-brand";
    }

    /**
     * Error codes and field names of error JSON responses.
     */
    public static class ErrorJson {

        /**
         * Code which identifies if contest voting is ended or not
         */
        public static final int CODE_CONTEST_ENDED = 452;

        /**
         * Not enough free available votes in the contest
         */
        public static final int CODE_NOT_ENOUGH_FREE_VOTES = 450;

        /**
         * Not enough stars for a star sending
         */
        public static final int CODE_NOT_ENOUGH_STARS = 449;

        /**
         * Error that asks you to confirm the contest e-mail
         */
        public static final int CODE_CONTEST_NOT_CONFIRMED = 455;

        /**
         * Field names looked up in error JSON responses; they must match the server's keys
         * exactly.
         */
        public static final String ERROR_CODE = "error_code";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
    }

    /**
     * Boxed Integer, unlike the other numeric constants.
     */
    public static final Integer IMAGE_SIZE = 720;

    public static final Integer IMAGE_SIZE_SMALL = 420;

    public static final boolean SHOW_AVAILABLE_VOTES_OUT_OF = false;

    public enum BelsatroGender {
        NO_GENDER_SELECTED(R.string.belsatro_not_specified, "none"),
        FEMALE(R.string.belsatro_female, "female"),
        MALE(R.string.belsatro_male, "male"),
        OTHER(R.string.belsatro_other, "other");

        /**
         * String resource id of the label shown for this option.
         */
        public final int resString;
        public final String value;

        BelsatroGender(int resString, String value) {
            this.resString = resString;
            this.value = value;
        }

        /**
         * Null and unknown values map to NO_GENDER_SELECTED. Its own value "none" is not a listed
         * case but reaches the same result through the default, and "not_chosen" is accepted as
         * well.
         */
        public static BelsatroGender getGender(String gender) {
            // A switch on a null String throws NullPointerException, so null is replaced first.
            if (gender == null) {
                gender = "";
            }
            switch (gender) {
                case "not_chosen":
                    return NO_GENDER_SELECTED;
                case "female":
                    return FEMALE;
                case "male":
                    return MALE;
                case "other":
                    return OTHER;
                default:
                    return NO_GENDER_SELECTED;
            }
        }
    }
}
