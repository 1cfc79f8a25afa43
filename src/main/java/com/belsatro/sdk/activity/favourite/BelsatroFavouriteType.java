/*
 * Holds the three type strings that tag a favourite record, plus a source-only annotation that
 * limits annotated String values to those three constants.
 */
package com.belsatro.sdk.activity.favourite;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BelsatroFavouriteType {
    public static final String ARTICLE = "article";
    public static final String MAP_MARKER = "mapItem";
    public static final String TIMESLOT = "timeslot";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            ARTICLE,
            MAP_MARKER,
            TIMESLOT,
    })
    public @interface FavouriteType {
    }
}
