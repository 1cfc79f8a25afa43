package com.belsatro.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convo.ConvoData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedData;
import com.belsatro.sdk.db.realm.model.feed.BelsatroFeedPageData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.map.BelsatroMapData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroShopData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.app.FetchAppData;
import com.belsatro.sdk.service.web.request.app.FetchSingleScreen;
import com.belsatro.sdk.service.web.request.article.FetchSingleArticle;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.map.FetchMap;
import com.belsatro.sdk.service.web.request.survey.FetchSurvey;
import com.belsatro.sdk.service.web.request.user.FetchMyProfile;
import com.belsatro.sdk.service.web.request.user.ProviderAnonymousRegistrationRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.Realm;
import io.realm.RealmObject;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's entry point: set-up, the app key, the anonymous login, and the loaders of content.
 * <p>
 * Each loader returns a {@link BelsatroSdkHelper} that reads the stored copy from Realm and fetches
 * it from the backend when it is missing or older than the update interval, e.g.
 * {@code BelsatroSDK.getFeed(key).setUpdateInterval(0).onData(this::show).load()}.
 * A loader for an empty key delivers null without fetching.
 */
public class BelsatroSDK {

    private static final String TAG = "C-SDK";

    /**
     * The providerType reported for the anonymous provider.
     */
    private static final int PROVIDER_ANONYMOUS = 0;

    private static final Shop shop = new Shop();

    /**
     * Feed pages fetched in this process, by loader id; pages have no key of their own, so they
     * are not stored in Realm.
     */
    private static final Map<String, BelsatroFeedPageData> feedPages = new ConcurrentHashMap<>();

    /**
     * Listeners of the anonymous login in progress; UI thread only.
     */
    private static final List<BelsatroProviderRegisterListener> anonymousLoginListeners = new ArrayList<>();
    private static boolean anonymousLoginRunning = false;

    private BelsatroSDK() {
    }

    /**
     * Sets up the settings and the database; call once, when the application starts. A database
     * already set up is kept.
     */
    public static void init(Context context) {
        BelsatroSettings.init(context);
        try {
            BelsatroRealm.getInstance();
        } catch (IllegalStateException notYetInitialized) {
            BelsatroRealm.init(context);
        }
    }

    /**
     * The app's own key (the belsatro_app_key resource).
     */
    public static String getAppKey() {
        return BelsatroSettings.start().getAppKey();
    }

    // ---- anonymous login ----

    public static void loginProviderAnonymous() {
        loginProviderAnonymous(null);
    }

    /**
     * Registers this device as an anonymous user of the app's login provider (the provider key
     * of the app data's studio profile), which stores the user's tokens and profile. A user who is
     * logged in already is reported as registered at once. Without a provider key the login
     * fails; it is started again when the app data brings one (BelsatroConfigSettings
     * .setProviderKey). Calls made while a login runs wait for that login. The listener, if any,
     * hears the outcome on the UI thread.
     */
    public static void loginProviderAnonymous(@Nullable BelsatroProviderRegisterListener listener) {
        BelsatroWorkService.runOnUiThread(() -> startAnonymousLogin(listener));
    }

    private static void startAnonymousLogin(@Nullable BelsatroProviderRegisterListener listener) {
        if (listener != null) anonymousLoginListeners.add(listener);
        if (anonymousLoginRunning) return;

        if (BelsatroSettings.user().isLoggedIn()) {
            notifyAnonymousLogin(true, null);
            return;
        }

        final String providerKey = BelsatroSettings.config().getProviderKey();
        if (CTextUtils.isEmpty(providerKey)) {
            QLog.w(TAG, "No provider key: anonymous login not possible yet");
            notifyAnonymousLogin(false, null);
            return;
        }

        QLog.d(TAG, "Anonymous login with provider[%s]", providerKey);
        anonymousLoginRunning = true;
        final ProviderError[] error = {null};
        ProviderAnonymousRegistrationRequest request = new ProviderAnonymousRegistrationRequest(providerKey) {
            @Override
            public void handleRegisterErrors(int resultCode, ProviderError errorResult) {
                error[0] = errorResult;
            }
        };
        // Never skipped as "already ongoing", so the listeners always hear the outcome.
        request.setShouldSkipIfAlreadyOngoing(false);
        request.setOnAfterRequestListener(success -> {
            anonymousLoginRunning = false;
            // A success without tokens in the answer has not logged anybody in.
            notifyAnonymousLogin(Boolean.TRUE.equals(success) && BelsatroSettings.user().isLoggedIn(), error[0]);
        });
        request.runRequest();
    }

    private static void notifyAnonymousLogin(boolean success, @Nullable ProviderError error) {
        List<BelsatroProviderRegisterListener> listeners = new ArrayList<>(anonymousLoginListeners);
        anonymousLoginListeners.clear();
        for (BelsatroProviderRegisterListener listener : listeners) {
            if (success) {
                listener.onRegisterSuccess(PROVIDER_ANONYMOUS);
            } else {
                listener.onRegisterFail(PROVIDER_ANONYMOUS, error);
            }
        }
    }

    // ---- loaders ----

    /**
     * The app data of the app itself.
     */
    public static BelsatroSdkHelper<BelsatroAppData> getBelsatroAppData() {
        return getBelsatroAppData(getAppKey());
    }

    /**
     * App data (FetchAppData, which also dispatches event 49).
     */
    public static BelsatroSdkHelper<BelsatroAppData> getBelsatroAppData(String appKey) {
        return loader("app/", appKey,
                realm -> detach(realm, BelsatroAppData.getAppData(realm, appKey)),
                done -> run(new FetchAppData(appKey), done));
    }

    /**
     * A screen (FetchSingleScreen).
     */
    public static BelsatroSdkHelper<BelsatroScreenData> getScreenData(String screenKey) {
        return loader("screen/", screenKey,
                realm -> findByKey(realm, BelsatroScreenData.class, screenKey),
                done -> run(new FetchSingleScreen(screenKey), done));
    }

    /**
     * An article (FetchSingleArticle).
     */
    public static BelsatroSdkHelper<BelsatroArticleData> getArticle(String articleKey) {
        return loader("article/", articleKey,
                realm -> findByKey(realm, BelsatroArticleData.class, articleKey),
                done -> run(new FetchSingleArticle(articleKey), done));
    }

    /**
     * A feed with its first page (GET api_get_feed).
     */
    public static BelsatroSdkHelper<BelsatroFeedData> getFeed(String feedKey) {
        return loader("feed/", feedKey,
                realm -> findByKey(realm, BelsatroFeedData.class, feedKey),
                done -> run(new FetchItem<>(BelsatroFeedData.class, R.string.api_get_feed, feedKey), done));
    }

    /**
     * A later page of a feed (GET api_get_feed_page), as of updateDate (the feed's last change;
     * null for now). Pages are kept in memory only, for this process, per feed change.
     */
    public static BelsatroSdkHelper<BelsatroFeedPageData> getFeedPage(String feedKey, String pageKey, @Nullable Date updateDate) {
        final String id = "feed_page/" + feedKey + "/" + pageKey + "/" + (updateDate != null ? updateDate.getTime() : "");
        if (CTextUtils.isEmpty(feedKey) || CTextUtils.isEmpty(pageKey)) {
            return new BelsatroSdkHelper<>(id, realm -> null, null);
        }
        return new BelsatroSdkHelper<>(id,
                realm -> feedPages.get(id),
                done -> run(new FetchFeedPage(id, feedKey, pageKey, updateDate), done));
    }

    /**
     * A contest (GET api_get_contest).
     */
    public static BelsatroSdkHelper<BelsatroContestData> getContest(String contestKey) {
        return loader("contest/", contestKey,
                realm -> findByKey(realm, BelsatroContestData.class, contestKey),
                done -> run(new FetchItem<>(BelsatroContestData.class, R.string.api_get_contest, contestKey), done));
    }

    /**
     * The stored participants of a contest, sorted by the given field of BelsatroParticipantData
     * (null: by running number), as {@link BelsatroParticipantData#getContestParticipants}. The
     * fetch (FetchContestParticipants) gets the first page in the contest's own order, which
     * replaces the stored participants, and then the following pages, so every participant is
     * stored.
     */
    public static BelsatroSdkHelper<List<BelsatroParticipantData>> getContestParticipants(String contestKey, @Nullable String sortField) {
        return loader("participants/", contestKey,
                realm -> {
                    List<BelsatroParticipantData> list = BelsatroParticipantData.getContestParticipants(realm, contestKey, sortField);
                    return realm.copyFromRealm(list);
                },
                done -> fetchParticipantPages(contestKey, null, done));
    }

    /** Fetches the page of the next token and then each following page; done after the last. */
    private static void fetchParticipantPages(String contestKey, @Nullable String nextToken, BelsatroSdkHelper.FetchListener done) {
        run(new FetchContestParticipants(contestKey, nextToken, null), (success, errorCode) -> {
            String next = BelsatroSettings.config().getNextToken(contestKey);
            if (success && next != null) {
                fetchParticipantPages(contestKey, next, done);
            } else {
                done.onFetched(success, errorCode);
            }
        });
    }

    /**
     * One participant (GET api_get_participant).
     */
    public static BelsatroSdkHelper<BelsatroParticipantData> getSingleParticipant(String participantKey) {
        return loader("participant/", participantKey,
                realm -> detach(realm, BelsatroParticipantData.getContestParticipant(realm, participantKey)),
                done -> run(new FetchItem<>(BelsatroParticipantData.class, R.string.api_get_participant, participantKey), done));
    }

    /**
     * A survey (FetchSurvey).
     */
    public static BelsatroSdkHelper<BelsatroSurveyData> getSurvey(String surveyKey) {
        return loader("survey/", surveyKey,
                realm -> findByKey(realm, BelsatroSurveyData.class, surveyKey),
                done -> run(new FetchSurvey(surveyKey), done));
    }

    /**
     * A convention programme without its time slots (GET api_get_convention); the convention view
     * fetches the slots.
     */
    public static BelsatroSdkHelper<BelsatroConventionData> getConvention(String conventionKey) {
        return loader("convention/", conventionKey,
                realm -> findByKey(realm, BelsatroConventionData.class, conventionKey),
                done -> run(new FetchItem<>(BelsatroConventionData.class, R.string.api_get_convention, conventionKey), done));
    }

    /**
     * A map without its markers (FetchMap); the map fragment fetches the markers.
     */
    public static BelsatroSdkHelper<BelsatroMapData> getMap(String mapKey) {
        return loader("map/", mapKey,
                realm -> findByKey(realm, BelsatroMapData.class, mapKey),
                done -> run(new FetchMap(mapKey, null), done));
    }

    /**
     * A convo with its settings (GET api_get_convo); its channels are fetched apart.
     */
    public static BelsatroSdkHelper<ConvoData> getConvo(String convoKey) {
        return loader("convo/", convoKey,
                realm -> findByKey(realm, ConvoData.class, convoKey),
                done -> run(new FetchItem<>(ConvoData.class, R.string.api_get_convo, convoKey), done));
    }

    /**
     * The stored image of this key; when none is stored, an image holding only the key, which
     * may also be a local file path or a URL, so that it can still be drawn. Never fetched: the
     * image fragment fetches titles and texts itself (FetchImageData).
     */
    public static BelsatroSdkHelper<BelsatroImageData> getImage(String imageKey) {
        return new BelsatroSdkHelper<>("image/" + imageKey, realm -> {
            if (CTextUtils.isEmpty(imageKey)) return null;
            BelsatroImageData image = BelsatroImageData.getImage(realm, imageKey);
            if (image != null) return realm.copyFromRealm(image);
            BelsatroImageData keyOnly = new BelsatroImageData();
            keyOnly.setKey(imageKey);
            return keyOnly;
        }, null);
    }

    /**
     * The logged-in user's profile (FetchMyProfile); null, without fetching, when nobody is
     * logged in.
     */
    public static BelsatroSdkHelper<BelsatroMyProfile> getMyProfile() {
        final String userKey = BelsatroSettings.user().getMyUserKey();
        final boolean loggedIn = BelsatroSettings.user().isLoggedIn();
        return new BelsatroSdkHelper<>("my_profile/" + userKey,
                realm -> detach(realm, BelsatroSettings.user().getMyProfile(realm)),
                loggedIn ? done -> run(new FetchMyProfile(), done) : null);
    }

    /**
     * Shops and the user's purchases.
     */
    public static Shop shop() {
        return shop;
    }

    /**
     * Loaders of shop data.
     */
    public static final class Shop {

        private static final String PURCHASES = "purchases/";

        private Shop() {
        }

        /**
         * A shop with its packages (GET api_get_shop).
         */
        public BelsatroSdkHelper<BelsatroShopData> getShop(String shopKey) {
            return loader("shop/", shopKey,
                    realm -> findByKey(realm, BelsatroShopData.class, shopKey),
                    done -> run(new FetchItem<>(BelsatroShopData.class, R.string.api_get_shop, shopKey), done));
        }

        /**
         * The logged-in user's purchases in a shop (GET api_my_shop_purchases, which replaces the
         * stored ones); only the stored ones, maybe none, when nobody is logged in.
         */
        public BelsatroSdkHelper<List<BelsatroPurchaseData>> getMyShopPurchases(String shopKey) {
            final boolean loggedIn = BelsatroSettings.user().isLoggedIn();
            return loader(PURCHASES, shopKey,
                    realm -> realm.copyFromRealm(BelsatroPurchaseData.getShopPurchases(realm, shopKey)),
                    loggedIn ? done -> run(new FetchShopPurchases(shopKey), done) : null);
        }

        /**
         * Makes the next load of each shop's purchases ask the server again, whatever its update
         * interval (e.g. after another user logged in).
         */
        public void resetShopPurchaseCheck() {
            BelsatroSdkHelper.resetFetchTimes(PURCHASES);
        }
    }

    // ---- loader parts ----

    /**
     * A loader of data with a key: for an empty key it delivers null and never fetches.
     */
    private static <T> BelsatroSdkHelper<T> loader(String idPrefix, @Nullable String key,
                                                   BelsatroRealmHelper.BelsatroTransaction<T> reader,
                                                   @Nullable BelsatroSdkHelper.Fetcher fetcher) {
        if (CTextUtils.isEmpty(key)) {
            return new BelsatroSdkHelper<>(idPrefix + key, realm -> null, null);
        }
        return new BelsatroSdkHelper<>(idPrefix + key, reader, fetcher);
    }

    @Nullable
    private static <E extends RealmObject> E findByKey(Realm realm, Class<E> type, String key) {
        return detach(realm, realm.where(type).equalTo("key", key).findFirst());
    }

    @Nullable
    private static <E extends RealmObject> E detach(Realm realm, @Nullable E managed) {
        return managed != null ? realm.copyFromRealm(managed) : null;
    }

    /**
     * Runs the request and tells done how it ended. The request is never skipped as "already
     * ongoing": the helper lets only one fetch per data run, and done must be called.
     */
    private static <S, E> void run(BaseBelsatroRequest<S, E> request, BelsatroSdkHelper.FetchListener done) {
        final int[] errorCode = {OkCommand.NO_RESPONSE};
        request.setShouldSkipIfAlreadyOngoing(false);
        // The error listener runs before the after-request listener.
        request.setOnErrorListener(code -> errorCode[0] = code != null ? code : OkCommand.NO_RESPONSE);
        request.setOnAfterRequestListener(success -> done.onFetched(Boolean.TRUE.equals(success), errorCode[0]));
        request.runRequest();
    }

    // ---- requests of the loaders that have no request class ----

    /**
     * GET one item by key from the content server (the endpoint string formatted with the key,
     * with a "timestamp" query of the current minute, as the other content requests send) and
     * stores it, replacing the stored one.
     */
    private static final class FetchItem<T extends RealmObject> extends BaseBelsatroRequest<JsonReader, Response> {

        private final Class<T> type;
        private final int endpoint;
        private final String key;
        private final Date timestamp = BelsatroUtil.time().getDateNowLastMinute();

        FetchItem(Class<T> type, int endpoint, String key) {
            super(RequestNameBuilder.build("Fetch" + type.getSimpleName() + "[", key, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
            this.type = type;
            this.endpoint = endpoint;
            this.key = key;
        }

        @Override
        public void setupRequest(Request.Builder builder) {
            Map<String, String> params = new HashMap<>();
            params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
            String path = BelsatroSettings.getContext().getString(endpoint, key);
            builder.url(BelsatroUtil.api().makeServerXUrl(path, params)).get();
        }

        @Override
        public void handleSuccessResult(int statusCode, @Nullable JsonReader payload) {
            if (payload == null) return;
            // Read before the transaction, so the write only copies the finished object.
            T item = BelsatroRealm.getGsonParser().fromJson(payload, type);
            if (item == null) return;
            BelsatroRealmHelper.transaction(realm -> {
                // A topic in the item (e.g. a feed's user post setup) keeps the device's stored
                // follow state, which the server doesn't know.
                Map<String, Boolean> following = new HashMap<>();
                for (TopicData topic : realm.where(TopicData.class).findAll()) {
                    following.put(topic.getTopicKey(), topic.isFollowing());
                }
                realm.copyToRealmOrUpdate(item);
                for (TopicData topic : realm.where(TopicData.class).findAll()) {
                    if (following.containsKey(topic.getTopicKey())) topic.setFollowing(following.get(topic.getTopicKey()));
                }
            }).runTransactionSync();
        }

        @Override
        public void handleErrorResult(int statusCode, @Nullable Response error) {
        }
    }

    /**
     * GET a later page of a feed; the page is kept in {@link #feedPages}.
     */
    private static final class FetchFeedPage extends BaseBelsatroRequest<JsonReader, Response> {

        private final String id;
        private final String feedKey;
        private final String pageKey;
        private final Date timestamp;

        FetchFeedPage(String id, String feedKey, String pageKey, @Nullable Date updateDate) {
            super(RequestNameBuilder.build("FetchFeedPage[", feedKey + "/" + pageKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
            this.id = id;
            this.feedKey = feedKey;
            this.pageKey = pageKey;
            this.timestamp = updateDate != null ? updateDate : BelsatroUtil.time().getDateNowLastMinute();
        }

        @Override
        public void setupRequest(Request.Builder builder) {
            Map<String, String> params = new HashMap<>();
            params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
            String path = BelsatroSettings.getContext().getString(R.string.api_get_feed_page, feedKey, pageKey);
            builder.url(BelsatroUtil.api().makeServerXUrl(path, params)).get();
        }

        @Override
        public void handleSuccessResult(int statusCode, @Nullable JsonReader payload) {
            if (payload == null) return;
            BelsatroFeedPageData page = BelsatroRealm.getGsonParser().fromJson(payload, BelsatroFeedPageData.class);
            if (page != null) feedPages.put(id, page);
        }

        @Override
        public void handleErrorResult(int statusCode, @Nullable Response error) {
        }
    }

    /**
     * GET the logged-in user's purchases in one shop (a JSON array) from the user API; they
     * replace the purchases of that shop stored before.
     */
    private static final class FetchShopPurchases extends BaseBelsatroRequest<JsonReader, Response> {

        private final String shopKey;

        FetchShopPurchases(@NonNull String shopKey) {
            super(RequestNameBuilder.build("FetchShopPurchases[", shopKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
            this.shopKey = shopKey;
            setAuthEnabled(true);
        }

        @Override
        public void setupRequest(Request.Builder builder) {
            String path = BelsatroSettings.getContext().getString(R.string.api_my_shop_purchases, shopKey);
            builder.url(BelsatroUtil.api().makeApiUrl(path)).get();
        }

        @Override
        public void handleSuccessResult(int statusCode, @Nullable JsonReader payload) {
            if (payload == null) return;
            List<BelsatroPurchaseData> purchases = BelsatroRealm.getGsonParser()
                    .fromJson(payload, new TypeToken<List<BelsatroPurchaseData>>() {}.getType());
            BelsatroRealmHelper.transaction(realm -> {
                realm.where(BelsatroPurchaseData.class).equalTo("shopKey", shopKey).findAll().deleteAllFromRealm();
                if (purchases != null) realm.copyToRealmOrUpdate(purchases);
            }).runTransactionSync();
        }

        @Override
        public void handleErrorResult(int statusCode, @Nullable Response error) {
        }
    }
}
