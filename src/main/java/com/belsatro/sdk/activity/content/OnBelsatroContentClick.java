package com.belsatro.sdk.activity.content;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.BelsatroIntentKeys;
import com.belsatro.sdk.activity.web.BelsatroCCT;
import com.belsatro.sdk.activity.web.BelsatroTWA;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

/**
 * Opens a piece of content: built with an internal url ("belsatro://{type}/{key}?…"), a content
 * type (setTarget) and keys, or a data object (setData), then opened with {@link #openContent()}
 * or as a click listener.
 * <p>
 * Where it opens:
 * <ul>
 * <li>navigation data (setData) that names a target frame and no screen, clicked inside a
 * BelsatroScreenActivity without a closing page: in that frame of the current screen;</li>
 * <li>types "browser", and "web" with open-in-browser: an ACTION_VIEW intent of the app url
 * (setAppUrl) or else the web url, for the package given by setIntentPackage when it is
 * installed;</li>
 * <li>"cct": BelsatroCCT, "twa": BelsatroTWA, both with the web url under "intent_url";</li>
 * <li>anything else: a new BelsatroScreenActivity whose extras are the link's data, then the
 * values set here, and "intent_belsatro_content_type" = the type. No type but a screen key
 * gives type "screen"; nothing at all gives no intent.</li>
 * </ul>
 * The type is the one given by setTarget, else the internal url's.
 */
public class OnBelsatroContentClick implements View.OnClickListener {

    private static final String TAG = "OnBelsatroContentClick";

    // Extra keys read by BelsatroSelectImageFragment (its constants of the same names).
    private static final String MAX_SELECT_COUNT = "intent_max_select_count";
    private static final String GALLERY_ONLY = "intent_gallery_only";
    private static final String CAMERA_ONLY = "intent_camera_only";
    private static final String SHOW_RESULTS = "intent_show_results";

    private final Bundle extras = new Bundle();
    private String target;
    private String internalUrl;
    private String appUrl;
    private String intentPackage;
    private BelsatroNavigationData navigation;

    public OnBelsatroContentClick() {
    }

    /**
     * A click that opens the content of the internal url.
     */
    public static OnBelsatroContentClick internalUrl(String internalUrl) {
        return new OnBelsatroContentClick().setInternalUrl(internalUrl);
    }

    // region content

    public OnBelsatroContentClick setInternalUrl(String internalUrl) {
        this.internalUrl = internalUrl;
        return this;
    }

    /**
     * Opened instead when no content can be made for the internal url.
     */
    public OnBelsatroContentClick setErrorInternalUrl(String errorInternalUrl) {
        extras.putString(BelsatroIntentKeys.ERROR_INTERNAL_URL, errorInternalUrl);
        return this;
    }

    /**
     * The content type (BelsatroContentType); it wins over the internal url's type.
     */
    public OnBelsatroContentClick setTarget(@BelsatroContentType.ContentType String target) {
        this.target = target;
        return this;
    }

    /**
     * Navigation item: its (alternative, on Android) internal url, error url, screen, web embed and
     * controls, and its target frame for {@link #onClick(View)}.
     */
    public OnBelsatroContentClick setData(BelsatroNavigationData navigationData) {
        if (navigationData == null) return this;
        navigation = navigationData.checkAltNavigation();
        setInternalUrl(navigation.getInternalUrl());
        setErrorInternalUrl(navigation.getErrorInternalUrl());
        if (!CTextUtils.isEmpty(navigation.getScreenKey())) {
            setScreenKey(navigation.getScreenKey());
        }
        if (navigation.getWeb() != null) {
            extras.putString(BelsatroIntentKeys.WEB_EMBED, navigation.getWeb().getEmbed());
            extras.putString(BelsatroIntentKeys.WEB_CONTROLS, BelsatroRealm.getGsonParser().toJson(navigation.getWeb().getControls()));
        }
        return this;
    }

    public OnBelsatroContentClick setData(BelsatroArticleData article) {
        if (article == null) return this;
        return setTarget(BelsatroContentType.ARTICLE).setArticleKey(article.getKey());
    }

    /**
     * The participant's own content, with its contest.
     */
    public OnBelsatroContentClick setData(BelsatroParticipantData participant) {
        if (participant == null) return this;
        return setTarget(BelsatroContentType.PARTICIPANT)
                .setContestKey(participant.getContestKey())
                .setParticipantKey(participant.getKey());
    }

    public OnBelsatroContentClick setData(BelsatroImageData image) {
        if (image == null) return this;
        return setTarget(BelsatroContentType.IMAGE).setImageKey(image.getImageKey());
    }

    public OnBelsatroContentClick setData(BelsatroVideoData video) {
        if (video == null) return this;
        return setTarget(BelsatroContentType.VIDEO).setVideoUrl(video.getUrl());
    }

    /**
     * The update prompt (type "update") with the policy and its article.
     */
    public OnBelsatroContentClick setData(BelsatroUpdatePolicy updatePolicy) {
        if (updatePolicy == null) return this;
        extras.putString(BelsatroIntentKeys.UPDATE_POLICY, updatePolicy.getPolicy());
        return setTarget(BelsatroContentType.UPDATE).setArticleKey(updatePolicy.getArticleKey());
    }

    /**
     * Adds all of the Bundle's values to the extras.
     */
    public OnBelsatroContentClick putData(Bundle data) {
        if (data != null) extras.putAll(data);
        return this;
    }

    // endregion

    // region keys

    public OnBelsatroContentClick setKey(String key) {
        extras.putString(BelsatroIntentKeys.KEY, key);
        return this;
    }

    public OnBelsatroContentClick setScreenKey(String screenKey) {
        extras.putString(BelsatroIntentKeys.SCREEN_KEY, screenKey);
        return this;
    }

    public OnBelsatroContentClick setArticleKey(String articleKey) {
        extras.putString(BelsatroIntentKeys.ARTICLE_KEY, articleKey);
        return this;
    }

    public OnBelsatroContentClick setImageKey(String imageKey) {
        extras.putString(BelsatroIntentKeys.IMAGE_KEY, imageKey);
        return this;
    }

    public OnBelsatroContentClick setContestKey(String contestKey) {
        extras.putString(BelsatroIntentKeys.CONTEST_KEY, contestKey);
        return this;
    }

    public OnBelsatroContentClick setParticipantKey(String participantKey) {
        extras.putString(BelsatroIntentKeys.PARTICIPANT_KEY, participantKey);
        return this;
    }

    public OnBelsatroContentClick setText(String text) {
        extras.putString(BelsatroIntentKeys.TEXT, text);
        return this;
    }

    public OnBelsatroContentClick setOpaque(boolean opaque) {
        extras.putBoolean(BelsatroIntentKeys.OPAQUE, opaque);
        return this;
    }

    public OnBelsatroContentClick setSwipeToClose(boolean swipeToClose) {
        extras.putBoolean(BelsatroIntentKeys.IS_SWIPE_TO_CLOSE, swipeToClose);
        return this;
    }

    public OnBelsatroContentClick setShowResults(boolean showResults) {
        extras.putBoolean(SHOW_RESULTS, showResults);
        return this;
    }

    // endregion

    // region web and video

    public OnBelsatroContentClick setWebUrl(String webUrl) {
        extras.putString(BelsatroIntentKeys.URL, webUrl);
        return this;
    }

    public OnBelsatroContentClick setOpenInBrowser(boolean openInBrowser) {
        extras.putBoolean(BelsatroIntentKeys.OPEN_IN_BROWSER, openInBrowser);
        return this;
    }

    /**
     * A url for another app (e.g. "geo:…"); opened instead of the web url when going outside.
     */
    public OnBelsatroContentClick setAppUrl(String appUrl) {
        this.appUrl = appUrl;
        return this;
    }

    /**
     * The app that should open the outside url, when it is installed.
     */
    public OnBelsatroContentClick setIntentPackage(String intentPackage) {
        this.intentPackage = intentPackage;
        return this;
    }

    public OnBelsatroContentClick setVideoUrl(String videoUrl) {
        extras.putString(BelsatroIntentKeys.VIDEO_URL, videoUrl);
        return this;
    }

    public OnBelsatroContentClick setAutoPlay(boolean autoPlay) {
        extras.putBoolean(BelsatroIntentKeys.AUTO_PLAY, autoPlay);
        return this;
    }

    public OnBelsatroContentClick setIsPlaying(boolean isPlaying) {
        extras.putBoolean(BelsatroIntentKeys.IS_PLAYING, isPlaying);
        return this;
    }

    // endregion

    // region image selection

    /**
     * Opens the image selection ("select_image" unless a target is set); its result goes to the
     * pick listeners of this id (BelsatroSettings.image()).
     */
    public OnBelsatroContentClick setImageRequestID(int requestId) {
        if (target == null) target = BelsatroContentType.SELECT_IMAGE;
        extras.putInt(BelsatroIntentKeys.IMAGE_REQUEST_ID, requestId);
        return this;
    }

    public OnBelsatroContentClick setMultiSelectAllowed(boolean allowed) {
        extras.putBoolean(BelsatroIntentKeys.ALLOW_MULTI_SELECT, allowed);
        return this;
    }

    public OnBelsatroContentClick setMaxSelectCount(int maxSelectCount) {
        extras.putInt(MAX_SELECT_COUNT, maxSelectCount);
        return this;
    }

    public OnBelsatroContentClick setEmptyAllowed(boolean allowed) {
        extras.putBoolean(BelsatroIntentKeys.ALLOW_EMPTY, allowed);
        return this;
    }

    /**
     * Image keys shown as selected.
     */
    public OnBelsatroContentClick setSelected(String[] imageKeys) {
        extras.putStringArray(BelsatroIntentKeys.SELECTED, imageKeys);
        return this;
    }

    public OnBelsatroContentClick setCameraOnly(boolean cameraOnly) {
        extras.putBoolean(CAMERA_ONLY, cameraOnly);
        return this;
    }

    public OnBelsatroContentClick setGalleryOnly(boolean galleryOnly) {
        extras.putBoolean(GALLERY_ONLY, galleryOnly);
        return this;
    }

    // endregion

    // region open

    /**
     * Opens the content from the view's activity (no view: from the application, in a new task).
     */
    @Override
    public void onClick(@Nullable View v) {
        open(v != null ? v.getContext() : null);
    }

    /**
     * Opens the content from the application, in a new task.
     */
    public void openContent() {
        open(null);
    }

    /**
     * The intent that opens the content, with FLAG_ACTIVITY_NEW_TASK.
     */
    @Nullable
    public Intent makeBelsatroContentIntent(@NonNull Context context) {
        return makeBelsatroContentIntent(context, true);
    }

    /**
     * The intent that opens the content, or null when there is nothing to open.
     *
     * @param newTask adds FLAG_ACTIVITY_NEW_TASK; false for an intent whose result is awaited
     */
    @Nullable
    public Intent makeBelsatroContentIntent(@NonNull Context context, boolean newTask) {
        Bundle data = new Bundle();
        String type = null;
        if (!CTextUtils.isEmpty(internalUrl)) {
            LinkEngine link = BelsatroUtil.link(internalUrl);
            link.updateDataFromUrl(data);
            type = link.getType();
        }
        data.putAll(extras);
        if (!CTextUtils.isEmpty(target)) {
            type = target;
        }
        if (CTextUtils.isEmpty(type) && data.containsKey(BelsatroIntentKeys.SCREEN_KEY)) {
            type = BelsatroContentType.SCREEN;
        }
        if (CTextUtils.isEmpty(type)) {
            QLog.w(TAG, "Nothing to open: url[%s]", internalUrl);
            return null;
        }

        Intent intent;
        switch (type) {
            case BelsatroContentType.BROWSER:
                intent = makeViewIntent(context, getOutsideUrl(data));
                break;
            case BelsatroContentType.WEB:
                intent = data.getBoolean(BelsatroIntentKeys.OPEN_IN_BROWSER)
                        ? makeViewIntent(context, getOutsideUrl(data))
                        : makeScreenIntent(context, type, data);
                break;
            case BelsatroContentType.CUSTOM_CHROME_TAB:
                intent = new Intent(context, BelsatroCCT.class).putExtra(BelsatroIntentKeys.URL, getWebUrl(data));
                break;
            case BelsatroContentType.TRUSTED_WEB_ACTIVITY:
                intent = new Intent(context, BelsatroTWA.class).putExtra(BelsatroIntentKeys.URL, getWebUrl(data));
                break;
            default:
                intent = makeScreenIntent(context, type, data);
        }
        if (intent != null && newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private void open(@Nullable Context viewContext) {
        Activity activity = findActivity(viewContext);

        // Navigation into a frame of the screen the click came from.
        if (navigation != null && activity instanceof BelsatroScreenActivity
                && !CTextUtils.isEmpty(navigation.getTargetFrameId()) && CTextUtils.isEmpty(navigation.getScreenKey())) {
            BelsatroScreenActivity screenActivity = (BelsatroScreenActivity) activity;
            if (!screenActivity.isHasClosingPage() && !screenActivity.isFinishing()) {
                screenActivity.onNavigationClick(navigation.getTargetFrameId(), navigation);
                return;
            }
        }

        Context context = activity != null ? activity : BelsatroSettings.getContext();
        Intent intent = makeBelsatroContentIntent(context, activity == null);
        if (intent == null) {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            QLog.w(e, TAG, "No app to open %s", intent);
        }
    }

    private static Intent makeScreenIntent(Context context, String type, Bundle data) {
        Intent intent = new Intent(context, BelsatroScreenActivity.class);
        intent.putExtras(data);
        intent.putExtra(BelsatroIntentKeys.BELSATRO_CONTENT_TYPE, type);
        return intent;
    }

    /**
     * ACTION_VIEW of the url; for the wanted package only when it can open it.
     */
    @Nullable
    private Intent makeViewIntent(Context context, String url) {
        if (CTextUtils.isEmpty(url)) {
            QLog.w(TAG, "No url to open outside");
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!CTextUtils.isEmpty(intentPackage)) {
            intent.setPackage(intentPackage);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent.setPackage(null);
            }
        }
        return intent;
    }

    private String getOutsideUrl(Bundle data) {
        return !CTextUtils.isEmpty(appUrl) ? appUrl : getWebUrl(data);
    }

    /**
     * "intent_url", else the internal url's "url" parameter.
     */
    private static String getWebUrl(Bundle data) {
        String url = data.getString(BelsatroIntentKeys.URL);
        return !CTextUtils.isEmpty(url) ? url : data.getString("url");
    }

    @Nullable
    private static Activity findActivity(@Nullable Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // endregion
}
