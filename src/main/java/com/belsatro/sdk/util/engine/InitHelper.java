package com.belsatro.sdk.util.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.service.log.QLog;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads set-up data the SDK keeps in memory after app data arrives.
 */
public class InitHelper {

    private static final String TAG = "InitHelper";

    /**
     * App asset holding the web intercepts: a JSON array of {@link WebInterceptData}
     * (scheme, host, id, regex, action{internal_url, redirect, is_black_list,
     * is_open_in_browser}). An app without the file has no intercepts.
     */
    public static final String WEB_INTERCEPTS_ASSET = "belsatro_web_intercepts.json";

    private static volatile List<WebInterceptData> webIntercepts = Collections.emptyList();

    private InitHelper() {
    }

    /**
     * The web intercepts held now (see loadWebIntercepts): unmodifiable, empty before any load.
     */
    @NonNull
    public static List<WebInterceptData> getWebIntercepts() {
        return webIntercepts;
    }

    /**
     * Reads the web intercepts again from the app's asset and keeps them, replacing the ones held
     * before (a missing or unreadable file leaves none). Returns the list now held, unmodifiable;
     * entries without an action are left out.
     */
    @NonNull
    public static List<WebInterceptData> loadWebIntercepts(@NonNull Context context) {
        List<WebInterceptData> loaded = new ArrayList<>();
        try (InputStream in = context.getAssets().open(WEB_INTERCEPTS_ASSET);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            List<WebInterceptData> parsed = BelsatroRealm.getGsonParser()
                    .fromJson(reader, new TypeToken<List<WebInterceptData>>() {}.getType());
            if (parsed != null) {
                for (WebInterceptData intercept : parsed) {
                    if (intercept != null && intercept.getAction() != null) {
                        loaded.add(intercept);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            QLog.d(TAG, "No web intercepts (%s not found)", WEB_INTERCEPTS_ASSET);
        } catch (IOException | JsonParseException e) {
            QLog.w(e, TAG, "Unable to read web intercepts");
        }
        webIntercepts = Collections.unmodifiableList(loaded);
        QLog.d(TAG, "Web intercepts loaded: %s", loaded.size());
        return webIntercepts;
    }
}
