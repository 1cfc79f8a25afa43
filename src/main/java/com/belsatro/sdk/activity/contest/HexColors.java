/*
 * Static helper that turns a hex color string into a color through BelsatroUtil's color engine.
 */
package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class HexColors {

    public static Integer parseHexColor(String color) {
        return BelsatroUtil.color().hexToColor(color);
    }
}
