package com.belsatro.sdk.util.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.CTextUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the urls of the backend's three services and of the geo API, and holds the small
 * request helpers: query parameters, the connectivity check, reading a JSON object and the retry
 * rule.
 * <p>
 * Every make*Url gives {domain}{path}[?{params}]: the domain has any trailing slash removed, the
 * path (an api_* / psf_* / geo_api_* string already formatted with its arguments) gets a leading
 * slash if it has none, and the parameters are added by {@link #addUrlParams(String, Map)}.
 */
public class ApiUtilEngine {

    private static final String TAG = "ApiUtilEngine";

    /**
     * Retries given so far, keyed by the caller's id (e.g. a fragment's hashCode).
     */
    private final Map<Integer, Integer> retryCounts = new HashMap<>();

    public ApiUtilEngine() {
    }

    /**
     * Content server ("X" requests: app, screen, article, ad, survey, translations, link data),
     * on the server domain of config (belsatro_server_base_domain or its test twin).
     */
    public String makeServerXUrl(String path) {
        return makeServerXUrl(path, null);
    }

    public String makeServerXUrl(String path, @Nullable Map<String, String> params) {
        return makeUrl(BelsatroSettings.config().getServerDomain(), path, params);
    }

    /**
     * User API (profile, registration, images, maps, survey answers, posts), on the same server
     * domain as makeServerXUrl.
     */
    public String makeApiUrl(String path) {
        return makeApiUrl(path, null);
    }

    public String makeApiUrl(String path, @Nullable Map<String, String> params) {
        return makeUrl(BelsatroSettings.config().getServerDomain(), path, params);
    }

    /**
     * Vote front server (belsatro_psf_domain or its test twin, from config).
     */
    public String makePSFUrl(String path) {
        return makeUrl(BelsatroSettings.config().getVoteFrontServer(), path, null);
    }

    /**
     * Geo API (belsatro_geo_api_domain); params may be null.
     */
    public String makeGeoApiUrl(String path, @Nullable Map<String, String> params) {
        return makeUrl(BelsatroSettings.getString(R.string.belsatro_geo_api_domain), path, params);
    }

    private String makeUrl(String domain, String path, @Nullable Map<String, String> params) {
        String base = domain == null ? "" : domain;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String cleanPath = path == null ? "" : path;
        if (!cleanPath.isEmpty() && !cleanPath.startsWith("/")) {
            cleanPath = "/" + cleanPath;
        }
        return addUrlParams(base + cleanPath, params);
    }

    /**
     * Appends the parameters as a query, each name and value URL-encoded (UTF-8, a space as %20),
     * in name order. Uses "&" when the url already has a query and keeps a "#fragment" at the
     * end. Null values are left out; null or empty params return the url unchanged.
     */
    public String addUrlParams(String url, @Nullable Map<String, String> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        String fragment = "";
        String base = url;
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            base = url.substring(0, hash);
        }

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        if (query.length() == 0) {
            return url;
        }

        String separator;
        if (base.indexOf('?') < 0) {
            separator = "?";
        } else if (base.endsWith("?") || base.endsWith("&")) {
            separator = "";
        } else {
            separator = "&";
        }
        return base + separator + query + fragment;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            return value;
        }
    }

    /**
     * Asks ConnectivityManager whether the active network offers internet. The listener runs on
     * the UI thread with true or false.
     */
    public void hasInternetConnection(@NonNull BelsatroResultListener<Boolean> listener) {
        final boolean connected = isConnected();
        BelsatroWorkService.runOnUiThread(() -> listener.onResult(connected));
    }

    private boolean isConnected() {
        Context context = BelsatroSettings.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            QLog.w(e, TAG, "No permission to read the network state");
            return false;
        }
    }

    /**
     * Reads the reader's next value. Returns it when it is a JSON object, null for a null reader,
     * any other value (string, number, array, null) or unreadable JSON.
     */
    @Nullable
    public JsonObject readJsonObject(@Nullable JsonReader reader) {
        if (reader == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseReader(reader);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            QLog.w(TAG, "readJsonObject: not a JSON object: %s", element);
        } catch (JsonParseException e) {
            QLog.w(e, TAG, "readJsonObject: unable to read JSON");
        }
        return null;
    }

    /**
     * Retry rule: for one id, the first maxRetries calls return true (try again) and the next call
     * returns false and forgets the id, so a later failure starts a new count. With maxRetries 2
     * an action runs at most three times in a row.
     */
    public synchronized boolean shouldTryAgain(int id, int maxRetries) {
        Integer count = retryCounts.get(id);
        int retries = count == null ? 1 : count + 1;
        if (retries > maxRetries) {
            retryCounts.remove(id);
            QLog.d(TAG, "shouldTryAgain[%s]: no, %s retries given", id, maxRetries);
            return false;
        }
        retryCounts.put(id, retries);
        QLog.d(TAG, "shouldTryAgain[%s]: retry %s of %s", id, retries, maxRetries);
        return true;
    }
}
