package com.belsatro.sdk.service.web.request;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

/**
 * One error reported by the server in an error response. The body holds one error, {"error":
 * {...}}, or several, {"errors": [{...}, ...]}; each error has "error_code" (a number), "title"
 * and "description" (the names of BelsatroValues.ErrorJson).
 */
public class ErrorData {

    private static final String TAG = "C-ErrorData";

    @Expose
    @SerializedName("error_code")
    private int code;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * The error_code; 0 when the server gave none.
     */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + title + ": " + description;
    }

    /**
     * The errors of an error response, in the order given. Never null: a null reader, an empty or
     * unreadable body gives an empty list.
     */
    public static List<ErrorData> readErrors(@Nullable JsonReader reader) {
        return readErrors(reader, ErrorData.class);
    }

    static <T extends ErrorData> List<T> readErrors(@Nullable JsonReader reader, Class<T> type) {
        List<T> errors = new ArrayList<>();
        if (reader == null) return errors;
        try {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return errors;
            JsonObject json = root.getAsJsonObject();

            Gson gson = new Gson();
            JsonElement error = json.get("error");
            if (error != null && error.isJsonObject()) {
                errors.add(gson.fromJson(error, type));
            }
            JsonElement list = json.get("errors");
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    if (element.isJsonObject()) errors.add(gson.fromJson(element, type));
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            QLog.w(e, TAG, "Unable to read errors");
        }
        return errors;
    }
}
