/*
 * Fetches an app's configuration by key as of a timestamp, stores it in Realm and passes an
 * unmanaged copy to the settings. setupRequest adds the timestamp as a query parameter to the
 * api_get_app path. On success, one synchronous transaction parses the payload, carries the
 * locally stored follow flags onto incoming topics, upserts the data and may record the start
 * screen. The value it returns goes to onResult, and then onSuccess dispatches event 49.
 */
package com.belsatro.sdk.service.web.request.app;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.RequestNameBuilder;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.stream.JsonReader;

import io.realm.RealmList;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchAppData extends BaseBelsatroRequest<JsonReader, Response>{
    private final String appKey;
    private final Date timestamp;
    public FetchAppData(String appKey) {
        this(appKey, null);
    }

    public FetchAppData(String appKey, Date timestamp) {
        super(RequestNameBuilder.build("FetchAppData[", appKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.appKey = appKey;
        // With no timestamp given, it is taken once here, so every URL this instance builds
        // carries the same time.
        if (timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int errorCode, Response error) {

    }

    @Override
    public void setupRequest(Request.Builder request) {
        HashMap<String, String> data = new HashMap<>();
        data.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));
        String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_app, appKey), data);
        request.url(url).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, JsonReader payload) {
        if (payload == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            BelsatroAppData data = BelsatroAppData.readAppData(payload);

            if (data != null) {
                // Fix following for the appwide topic.
                BelsatroAppConfig appConfig = data.getConfig();
                if (appConfig != null) {

                    TopicData aw = appConfig.getAppWideTopic();
                    if (aw != null) {
                        // The stored topic with the same key supplies the follow flag, so the
                        // upsert below does not reset a follow choice made on the device; topics
                        // not yet stored keep the server value.
                        TopicData topic = TopicData.getTopic(realm, aw.getTopicKey());
                        if (topic != null) {
                            aw.setFollowing(topic.isFollowing());
                            appConfig.setAppWideTopic(aw);
                        }
                    }

                    // Fix the following for default topics.
                    RealmList<TopicData> dtList = appConfig.getDefaultTopics();
                    if (dtList != null) {
                        for (TopicData dt : dtList) {
                            TopicData topic = TopicData.getTopic(realm, dt.getTopicKey());
                            // Default topics follow the same rule, edited in place and set back on
                            // the config.
                            if (topic != null) dt.setFollowing(topic.isFollowing());
                        }
                        appConfig.setDefaultTopics(dtList);
                    }
                    data.setConfig(appConfig);
                }

                // copyToRealmOrUpdate returns the managed object, which is then read for the
                // default navigation item.
                BelsatroAppData dbData = realm.copyToRealmOrUpdate(data);
                BelsatroNavigationData navData = dbData.getDefaultNavItem();
                if (navData != null) {
                    String screenKey = navData.getScreenKey();
                    // The start screen is updated only when this request is for the SDK's own app
                    // key, compared ignoring case; fetches for other apps still store their data.
                    if (BelsatroSDK.getAppKey().equalsIgnoreCase(appKey)) {
                        BelsatroSettings.start().setStartScreenKey(screenKey);
                    }
                }

                // An unmanaged copy is returned so onResult can use it after the transaction
                // closes; when parsing yields null, that null is passed on.
                data = realm.copyFromRealm(dbData);
            }

            return data;

        }).onResult(data -> {
            BelsatroSettings.config().updateAppData(data);

        }).onSuccess(() -> {
            eventDispatcher.dispatchEvent(49);

        }).runTransactionSync();
    }
}
