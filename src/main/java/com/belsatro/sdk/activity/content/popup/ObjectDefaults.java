/*
 * Returns obj when it is non-null, otherwise defaultObj, and throws NullPointerException if both
 * are null.
 */
package com.belsatro.sdk.activity.content.popup;

import java.util.Objects;

public abstract class ObjectDefaults {

    public static Object orDefault(Object obj, Object defaultObj) {
        if (obj != null) {
            return obj;
        } else {
            return Objects.requireNonNull(defaultObj, "defaultObj");
        }
    }
}
