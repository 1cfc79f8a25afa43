package com.belsatro.sdk.util.engine;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;

public class LinkEngine extends SimpleLinkEngine {

    private static final String TAG = "LinkEngine";
    private static final String BELSATRO_URL_PREFIX = "belsatro";
    private static final String BELSATRO_URL_QUERY_PARAMETER_TYPE = "ctype";
    private static final String BELSATRO_URL_QUERY_PARAMETER_KEY = "ckey";

    /**
     * Extras for the target screen; the Bundle constructor replaces this with the caller's own
     * Bundle, so later writes land in that Bundle.
     */
    private Bundle data = new Bundle();
    private Uri uri;
    private String type;
    private String key;

    public LinkEngine(@NonNull String url) {
        super();
        // An empty url leaves uri, type and key null and data empty; only logging runs.
        if (!CTextUtils.isEmpty(url)) {
            String decodedUrl = LinkEngine.decodeUrl(url);
            uri = Uri.parse(decodedUrl);

            if (BELSATRO_URL_PREFIX.equals(uri.getScheme())) { // belsatro://image/{key}
                type = uri.getAuthority();
                key = uri.getPath();
                // The full decoded URL is stored so the Bundle constructor can rebuild the same
                // engine from these extras.
                data.putString("intent_internal_url", decodedUrl);
                if (key != null) {
                    // Only the leading slash is removed, so a contest path /c1/participant/p1
                    // keeps the key c1/participant/p1.
                    key = key.replaceFirst("/", "");
                }
                setupDataFromInternalUri();
            } else { // web link carrying ctype and ckey query parameters
                type = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
                key = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY);
            }

            if (CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) { // link wrapped inside a "link" query parameter
                // Reads the original url rather than the decoded one, so an escaped inner link
                // stays a single parameter value. A missing parameter gives null, which decodeUrl
                // returns unchanged.
                String link = Uri.parse(url).getQueryParameter("link");
                link = decodeUrl(link);
                if (!CTextUtils.isEmpty(link)) {
                    Uri interplanetUri = Uri.parse(link);
                    // type and key take whatever the inner link carries, even when one of them is
                    // missing, but uri switches to the inner link only when both are present.
                    type = interplanetUri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
                    key = interplanetUri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY);
                    if (!CTextUtils.isEmpty(type) && !CTextUtils.isEmpty(key)) {
                        uri = interplanetUri;
                    }
                }
            }

            // Runs after setupDataFromInternalUri, so a query parameter with the same name as an
            // extra, such as screen_key, overwrites it; a flag that it has read from the parameter
            // (manage_subscription) stays a boolean.
            Set<String> params = uri.getQueryParameterNames();
            for (String name : params) {
                // Skips booleans already stored, such as intent_open_in_browser for web and
                // browser links.
                if (data.get(name) instanceof Boolean) continue;
                data.putString(name, uri.getQueryParameter(name));
            }
        }
        logInit();
    }

    public LinkEngine(@NonNull Bundle data) {
        super();
        this.data = data;
        String url = data.getString("intent_internal_url");
        if (!CTextUtils.isEmpty(url)) {
            url = LinkEngine.decodeUrl(url);
            uri = Uri.parse(url);
            type = uri.getAuthority();
            key = uri.getPath();
            if (key != null) {
                key = key.replaceFirst("/", "");
            }
            // Writes straight into the caller's Bundle, since data is that Bundle.
            setupDataFromInternalUri();
        } else {
            type = data.getString("intent_belsatro_content_type");
            key = getKeyFromData(data);
            uri = Uri.parse(BELSATRO_URL_PREFIX + "://" + type + "/" + key);
        }
        logInit();
    }

    private void logInit() {
        QLog.d(TAG, "type[%s] key[%s] uri[%s]", type, key, uri);
    }

    private String getKeyFromData(@NonNull Bundle data) {
        // Without a type the per-type key cannot be chosen, so the generic key is used.
        if (CTextUtils.isEmpty(type)) {
            QLog.w(TAG, "Unable to get key from DATA, type[null]");
            return data.getString("intent_belsatro_key");
        }
        String givenKey;
        // Key names mirror those written by setupDataFromInternalUri. "altscreen" and any other
        // unlisted type fall back to intent_belsatro_key.
        switch (type) {
            case "article":
                givenKey = data.getString("intent_article_key", null);
                break;
            case "image":
                givenKey = data.getString("intent_image_key", null);
                break;
            case "screen":
                givenKey = data.getString("screen_key", null);
                break;
            case "participant":
                givenKey = data.getString("intent_participant_key", null);
                break;
            case "contest":
                givenKey = data.getString("intent_contest_key", null);
                break;
            default:
                givenKey = data.getString("intent_belsatro_key");
        }
        QLog.d(TAG, "Key from data[%s]", givenKey);
        return givenKey;
    }

    @NonNull
    public static String decodeUrl(@NonNull String url) {
        // URLDecoder also turns '+' into a space, but only URLs with a %XX escape reach it, so a
        // '+' in an unescaped URL is kept.
        if (isUrlEncoded(url)) {
            try {
                return URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                QLog.w(TAG, "Error decoding url: %s", url);
                return url;
            }
        }
        return url;
    }

    private static boolean isUrlEncoded(String url) {
        // matches() needs the whole string to match, hence the leading and trailing .*; null
        // counts as not encoded.
        return url != null && url.matches(".*%[0-9a-fA-F]{2}.*");
    }

    public OnBelsatroContentClick clickFromUrl() {
        // uri is null only when the engine was built from an empty URL.
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String host = uri.getAuthority();
        // The ctype and ckey query parameters take precedence over the scheme, authority and path
        // of the final uri.
        String type = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_TYPE);
        String key = uri.getQueryParameter(BELSATRO_URL_QUERY_PARAMETER_KEY);
        if (CTextUtils.isEmpty(type) || CTextUtils.isEmpty(key)) { // ctype or ckey missing: fall back to the scheme or path
            if (scheme != null && scheme.equals(BELSATRO_URL_PREFIX)) { // belsatro://image/{key}
                type = uri.getAuthority();
                key = uri.getPath();
            } else if (host != null && host.contains("content-links.example")) {
                // On the content-links host the first two path segments give type and key, e.g.
                // /article/a1 gives article and a1; with fewer segments the query values stay.
                List<String> parts = uri.getPathSegments();
                if (parts.size() >= 2) {
                    type = parts.get(0);
                    key = parts.get(1);
                }
            }
        } else {
            QLog.d(TAG, "deeplink[%s] ctype[%s] ckey[%s]", uri, type, key);
        }
        // Only a missing type aborts; a null key still produces a click.
        if (type == null) {
            QLog.w(TAG, "Unable to make click from url[%s]", uri);
            return null;
        }
        if (key != null) {
            key = key.replaceFirst("/", "");
        }
        OnBelsatroContentClick click = new OnBelsatroContentClick();
        click.setTarget(type);
        click.setKey(key);
        switch (type) {
            case "article":
                click.setArticleKey(key);
                break;
            case "image":
                click.setImageKey(key);
                break;
            case "screen":
            case "altscreen":
                click.setScreenKey(key);
                break;
            case "contest":
                // belsatro://contest/{c}/participant/{p} opens participant p of contest c.
                String[] parts = key != null ? key.split("/") : new String[]{null};
                click.setContestKey(parts[0]);
                if (parts.length == 3 && "participant".equals(parts[1])) click.setParticipantKey(parts[2]);
                break;
            case "app":
                // An app link is passed on as a rebuilt internal belsatro URL rather than as a
                // key.
                String internalUrl = BELSATRO_URL_PREFIX + "://" + type + "/" + key;
                click.setInternalUrl(internalUrl);
                break;
            case "web":
                String openInBrowserStr = uri.getQueryParameter("open_in_browser");
                // Any non-empty value other than "0", such as "1", opens the external browser.
                boolean willOpenInBrowser = !CTextUtils.isEmpty(openInBrowserStr) &&
                        !"0".equals(openInBrowserStr);
                List<String> webUrlValues = uri.getQueryParameters("url");
                // Only the first url parameter is used when the parameter repeats.
                String webUrl = webUrlValues == null || webUrlValues.isEmpty() ? null : webUrlValues.get(0);
                click.setTarget("web").setWebUrl(webUrl).setOpenInBrowser(willOpenInBrowser);
                break;
            case "browser":
                List<String> browserUrlValues = uri.getQueryParameters("url");
                String browserUrl = browserUrlValues == null || browserUrlValues.isEmpty() ? null : browserUrlValues.get(0);
                // Browser links become web clicks that always open outside the app.
                click.setTarget("web").setWebUrl(browserUrl).setOpenInBrowser(true);
                break;
            default:
                QLog.w(TAG, "Unknown content type[%s] url[%s]", type, uri);
        }
        return click;
    }

    public Bundle updateDataFromUrl(Bundle data) {
        // The engine's extras are copied first, so the key extras written below overwrite any with
        // the same name; the caller's Bundle is filled and returned.
        data.putAll(this.data);
        if (CTextUtils.isEmpty(type)) {
            // With no type, only the copied extras are added.
            return data;
        }
        data.putString("intent_belsatro_key", key);
        switch (type) {
            case "screen":
            case "altscreen":
                data.putString("screen_key", key);
                break;
            case "article":
                data.putString("intent_article_key", key);
                break;
            case "image":
                data.putString("intent_image_key", key);
                break;
            case "participant":
                data.putString("intent_participant_key", key);
                break;
            case "contest":
                // A belsatro://contest/{c}/participant/{p} link keeps the contest key c of its path.
                data.putString("intent_contest_key", this.data.getString("intent_contest_key", key));
                break;
            default:
                QLog.w(TAG, "Unknown content type[%s] uri[%s]", type, uri);
        }
        return data;
    }

    private void setupDataFromInternalUri() {
        // An empty type writes nothing, not even intent_belsatro_content_type.
        if (CTextUtils.isEmpty(type)) {
            return;
        }

        // Every non-empty type gets the generic key, whatever case follows.
        data.putString("intent_belsatro_key", key);
        switch (type) {
            case "screen":
            case "altscreen":
                data.putString("screen_key", key);
                break;
            case "article":
                data.putString("intent_article_key", key);
                break;
            case "image":
                data.putString("intent_image_key", key);
                break;
            case "consent":
                data.putString("intent_belsatro_key", key);
                break;
            case "web":
                List<String> urlValues = null;
                if (uri != null) {
                    String openInBrowserStr = uri.getQueryParameter("open_in_browser");
                    boolean willOpenInBrowser = !CTextUtils.isEmpty(openInBrowserStr) && !"0".equals(openInBrowserStr);
                    data.putBoolean("intent_open_in_browser", willOpenInBrowser);

                    urlValues = uri.getQueryParameters("url");
                }
                String url = urlValues == null || urlValues.isEmpty() ? null : urlValues.get(0);
                data.putString("intent_url", url);
                break;
            case "browser":
                if (uri != null) {
                    List<String> browserUrlValues = uri.getQueryParameters("url");
                    String browserUrl = browserUrlValues == null || browserUrlValues.isEmpty() ? null : browserUrlValues.get(0);
                    data.putString("intent_url", browserUrl);
                }
                data.putBoolean("intent_open_in_browser", true);
                break;
            case "share":
                data.putString("intent_share_url", key);
                break;
            case "participant":
                data.putString("intent_participant_key", key);
                break;
            case "convo":
                data.putString("intent_convo_key", key);
                break;
            case "shop":
                if (uri != null) {
                    List<String> values = uri.getQueryParameters("manage_subscription");
                    String subscriptionManagement = values == null || values.isEmpty() ? null : values.get(0);
                    // An existing value, such as one already in a caller's Bundle, is kept;
                    // otherwise Boolean.parseBoolean maps a missing value to false and only
                    // "true", in any letter case, to true.
                    if (!data.containsKey("manage_subscription")) {
                        data.putBoolean("manage_subscription", Boolean.parseBoolean(subscriptionManagement));
                    }
                    values = uri.getQueryParameters("shop_redirect");
                    String redirectKey = values == null || values.isEmpty() ? null : values.get(0);
                    // Stored even when the parameter is absent, as null.
                    data.putString("shop_redirect", redirectKey);
                }
                break;
            case "contest":
                if (uri != null) {
                    // For /c1/participant/p1 the contest key is c1 and the participant key is p1.
                    // A path with no segment leaves the contest key unset.
                    List<String> segments = uri.getPathSegments();
                    if (segments.size() == 3) {
                        if ("participant".equals(segments.get(1))) {
                            String participantKey = segments.get(2);
                            data.putString("intent_participant_key", participantKey);
                        }
                    }
                    if (!segments.isEmpty()) {
                        String contestKey = segments.get(0);
                        data.putString("intent_contest_key", contestKey);
                    }
                }
                break;
            default:

        }
        // Written for every non-empty type, including types with no case above.
        data.putString("intent_belsatro_content_type", type);
    }

    public String getQueryParameterValue(String property) {
        // Null when no uri was parsed.
        return uri != null ? uri.getQueryParameter(property) : null;
    }

    public boolean hasQueryParameter(String property) {
        // True when the parameter is present, even with an empty value.
        return uri != null && uri.getQueryParameterNames().contains(property);
    }

    public boolean isNavigationUndefined() {
        // A missing uri counts as undefined navigation; otherwise SimpleLinkEngine's check on the
        // URI string decides.
        return uri == null || isNavigationUndefined(uri.toString());
    }

    public Uri getUri() {
        return uri;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }

}
