package com.belsatro.sdk.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills {name} wildcards in a text:
 * <pre>
 * new BelsatroContentWildcardFormatter()
 *         .addTemplate("participant_title", "Anna")
 *         .format("Thanks for voting {participant_title}!")   // "Thanks for voting Anna!"
 * </pre>
 * A wildcard without a value is left as it is.
 */
public class BelsatroContentWildcardFormatter {

    private final Map<String, String> values = new LinkedHashMap<>();

    /**
     * The value for {name}; a null value is written as an empty text.
     */
    public BelsatroContentWildcardFormatter addTemplate(String name, String value) {
        if (name != null) values.put(name, value != null ? value : "");
        return this;
    }

    /**
     * The text with every known wildcard replaced; null stays null.
     */
    public String format(String text) {
        if (text == null) return null;
        String result = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
}
