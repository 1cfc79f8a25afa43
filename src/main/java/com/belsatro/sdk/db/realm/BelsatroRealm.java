/*
 * Opens the SDK's single Realm database on one dedicated background thread and routes transactions
 * through that thread. init creates the singleton, then queues setup work that prepares a Looper,
 * chooses deletion or migration from the stored schema version, opens the Realm and records the
 * version. postTransaction and getData submit helpers to the same single-thread executor, so they
 * run in order after setup against the Realm opened there. A Gson configuration is also built
 * here, with adapters for UTC dates, raw custom data and string lists.
 */
package com.belsatro.sdk.db.realm;

import android.content.Context;
import android.os.Looper;

import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BelsatroRealm {

    private static final String TAG = "BelsatroRealm";
    private static final String DB_NAME = "BelsatroSDK.threadRealm";

    /**
     * Preference key for the schema version last opened; init reads it to choose between deletion
     * and migration.
     */
    private static final String REALM_VERSION_PREFERENCE = "realm_version_preference";

    /**
     * Optional hook consulted during setup before the built-in migration; it takes effect only if
     * set before init's queued task reads it.
     */
    private static BelsatroMigrationOverride migrationOverride;

    /**
     * Configuration actually used to open threadRealm, either the migrating one or the deleting
     * fallback; null until setup builds it.
     */
    private RealmConfiguration realmConfiguration;

    /**
     * @noinspection unused
     */
    public static final class BelsatroRealmVersion {
        /**
         * Schema version numbers; REALM_VERSION selects the newest, and a stored value below
         * VERSION_400 makes init delete instead of migrate.
         */
        static final int VERSION_400 = 400;
        static final int VERSION_401 = 401;
        static final int VERSION_402 = 402;
        static final int VERSION_403 = 403;
        static final int VERSION_404 = 404;
        static final int VERSION_405 = 405;
        static final int VERSION_406 = 406;
        static final int VERSION_407 = 407;
        static final int VERSION_408 = 408;
        static final int VERSION_409 = 409;
        static final int VERSION_410 = 410;
        static final int VERSION_411 = 411;

        static final int VERSION_420 = 420;
        static final int VERSION_421 = 421;
        static final int VERSION_422 = 422;
        static final int VERSION_423 = 423;
        static final int VERSION_424 = 424;
        static final int VERSION_425 = 425;
        static final int VERSION_426 = 426;
        static final int VERSION_427 = 427;
        static final int VERSION_428 = 428;
        static final int VERSION_429 = 429;
        static final int VERSION_430 = 430;
        static final int VERSION_431 = 431;
        static final int VERSION_432 = 432;
        static final int VERSION_433 = 433;
        static final int VERSION_434 = 434;
        static final int VERSION_435 = 435;
        static final int VERSION_436 = 436;
        static final int VERSION_437 = 437;
        static final int VERSION_438 = 438;
        static final int VERSION_439 = 439;
        static final int VERSION_440 = 440;
        static final int VERSION_441 = 441;
        static final int VERSION_442 = 442;
        static final int VERSION_443 = 443;
        static final int VERSION_444 = 444;
        static final int VERSION_445 = 445;
        static final int VERSION_446 = 446;
    }

    /**
     * Passed to the builder as schemaVersion and written back to preferences after a successful
     * open, so the next launch compares against it.
     */
    private static final int REALM_VERSION = BelsatroRealmVersion.VERSION_446;

    private static BelsatroRealm instance;
    private ExecutorService thread;
    /**
     * Looper of the realm thread, recorded as the last step of setup; isWriteLooper compares
     * against it.
     */
    private Looper threadLooper;
    private Realm threadRealm;

    public static BelsatroRealm getInstance() {
        if (instance == null) throw new IllegalStateException("BelsatroRealm not yet initialized");
        return instance;
    }

    /**
     * Shared base for the normal and the fallback configuration, so both use the same file name,
     * module and schema version.
     */
    private static RealmConfiguration.Builder createRealmBuilder() {
        return new RealmConfiguration.Builder()
                .name(DB_NAME)
                .modules(new BelsatroRealmModule())
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .schemaVersion(REALM_VERSION);
    }

    /**
     * Set migration override class to be used before processing Belsatro migrations
     */
    public static void setMigrationOverride(BelsatroMigrationOverride migrationOverride) {
        BelsatroRealm.migrationOverride = migrationOverride;
    }

    /**
     * Creates the realm on its own background thread. Throws if already initialized.
     */
    public static void init(Context context) {
        if (instance != null) throw new IllegalStateException("BelsatroRealm already initialized");
        long time = System.currentTimeMillis();

        instance = new BelsatroRealm();
        instance.thread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Belsatro-realm", true));

        // Runs on the single executor thread, so a transaction submitted after init runs only once
        // this setup has finished.
        instance.thread.execute(() -> {
            // Gives the realm thread a Looper, which is recorded at the end so calls from this
            // thread can be detected.
            if (Looper.myLooper() == null) Looper.prepare();

            Realm.init(context);

            final RealmConfiguration.Builder readRealmConfiguration = createRealmBuilder();
            // MIN_VALUE marks a missing preference, so nothing stored gives MIN_VALUE < 400 and
            // deletion is chosen, the same as for an old store.
            final int version = BelsatroSettings.preferences().loadInt(REALM_VERSION_PREFERENCE, Integer.MIN_VALUE);
            if (version < BelsatroRealmVersion.VERSION_400) { // Version before 400 to be deleted
                readRealmConfiguration.deleteRealmIfMigrationNeeded();
                QLog.d(TAG, "Realm: deleteRealmIfMigrationNeeded()");
            } else {
                // Override migration if needed
                boolean isOverridden = migrationOverride != null && migrationOverride.overrideMigration(readRealmConfiguration, version, REALM_VERSION);
                if (isOverridden) {
                    QLog.i(TAG, "migration overridden");
                } else {
                    readRealmConfiguration.migration(new BelsatroSdkRealmMigration());
                }
            }

            try {
                instance.realmConfiguration = readRealmConfiguration.build();
                instance.threadRealm = Realm.getInstance(instance.realmConfiguration);
            } catch (Exception e) { // Fall back to a fresh realm when the migration fails
                QLog.w(e, TAG,"Error building Realm, migration failed. Deleting realm.");

                QLog.d(TAG, "Performing fallback realm creation from deleted old realm");
                RealmConfiguration.Builder builder = createRealmBuilder();
                // The fallback carries no migration and lets Realm delete the file when the schema
                // differs, so existing local data is lost.
                builder.deleteRealmIfMigrationNeeded();
                instance.realmConfiguration = builder.build();
                instance.threadRealm = Realm.getInstance(instance.realmConfiguration);
            }

            BelsatroSettings.preferences().storeInt(REALM_VERSION_PREFERENCE, REALM_VERSION);

            QLog.d(TAG, "Realm: " + instance.threadRealm.getPath());
            instance.threadLooper = Looper.myLooper();
        });
    }

    /**
     * Bytes over 1,048,576; e.g. a 3,145,728-byte file gives 3.0. Returns 0.0 before setup has
     * built the configuration.
     */
    private double getRealmDBSizeInMB() {
        if (realmConfiguration == null) return 0.0;
        final File file = new File(realmConfiguration.getPath());
        return file.length() / (double)(1024 * 1024);
    }

    /**
     * True only on the realm thread after setup, since other threads have a different or no Looper
     * and threadLooper is null until then.
     */
    private static boolean isWriteLooper() {
        Looper looper = Looper.myLooper();
        return looper != null && looper.equals(instance.threadLooper);
    }

    /**
     * A transaction started from the realm thread would wait on a future that same single thread
     * must run, so it is rejected instead.
     */
    private static void checkWriteLooper() {
        if (isWriteLooper()) throw new IllegalStateException("Can not call BelsatroRealm transaction within another BelsatroRealm transaction");
    }

    private static <Data> Future<Data> submitBelsatroTransaction(BelsatroRealmHelper<Data> helper) {
        checkWriteLooper();
        // Each helper receives the shared threadRealm and runs on the executor thread, one at a
        // time in submission order.
        return instance.thread.submit(() -> helper.executeTransactions(instance.threadRealm));
    }

    // ****************************
    // AD-HOC TRANSACTIONS
    // ****************************

    /** Executes a transactional database task on the realm thread without waiting for it. */
    public static <Data> void postTransaction(BelsatroRealmHelper<Data> helper) {
        // The wait happens on a work-service thread, so the caller returns at once; failures are
        // only logged and the result is dropped.
        BelsatroWorkService.execute(() -> {
            Future<Data> future = submitBelsatroTransaction(helper);
            try { future.get(); } catch (InterruptedException | ExecutionException e) { QLog.w(e, TAG, "Error executing Belsatro Realm Data Future transaction"); }
        });
    }

    /** Executes a transactional database task on the realm thread and waits for it. The return data will be passed to TransactionResultListener. */
    public static <Data> Data getData(BelsatroRealmHelper<Data> helper) {
        Future<Data> future = submitBelsatroTransaction(helper);
        Data data = null;
        try {
            // Blocks the caller until the realm thread finishes this helper and everything queued
            // before it.
            data = future.get();
            BelsatroRealmHelper.TransactionResultListener<Data> listener = helper.getResultListener();
            final Data result = data;
            // The listener runs later on the UI thread while the same value is returned directly;
            // on failure no listener call is made and null is returned.
            if (listener != null) BelsatroWorkService.runOnUiThread(() -> listener.onTransactionResult(result));
        } catch (InterruptedException | ExecutionException e) {
            QLog.w(e, TAG, "Error realm transaction");
        }
        return data;
    }

    public static GsonBuilder getGsonParserBuilder() {
        return new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Filters fields by f.getDeclaringClass(); no whole class is ever skipped.
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> s) {
                        return false;
                    }
                })
                .registerTypeAdapter(Date.class, new ZuluDateDeserializer("yyyy-MM-dd'T'HH:mm:ss'Z'"))
                .registerTypeAdapter(Date.class, new DateZuluSerializer())
                .registerTypeAdapter(BelsatroCustomData.class, new CustomDataDeserializer())
                .registerTypeAdapter(new TypeToken<RealmList<String>>(){}.getType(), new RealmStringListConverter());
    }

    /**
     * Builds a new Gson from a new builder on every call.
     */
    public static Gson getGsonParser() {
        return getGsonParserBuilder().create();
    }

    public static class ZuluDateDeserializer implements JsonDeserializer<Date> {
        private static final String TAG = "ZuluTimeDeserializer";

        private final SimpleDateFormat timeFormat;

        public ZuluDateDeserializer(String dateFormatPattern) {
            timeFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
            // With the zone fixed to UTC, the quoted Z in the pattern is matched only as text
            // while the offset comes from this setting.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String timeStr = json.getAsString();
            try {
                return timeFormat.parse(timeStr);
            } catch (Exception e) {
                QLog.w(e, TAG, "Error parsing date!");
                return null;
            }
        }
    }

    public static class DateZuluSerializer implements JsonSerializer<Date> {

        private DateZuluSerializer() {
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Formatting is delegated to BelsatroUtil's server time formatter, and the resulting
            // string is emitted as a JSON string.
            return context.serialize(BelsatroUtil.time().formatServerTime(src));
        }
    }

    public static class CustomDataDeserializer implements JsonDeserializer<BelsatroCustomData> {

        private CustomDataDeserializer() {
        }

        @Override
        public BelsatroCustomData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final BelsatroCustomData customData = new BelsatroCustomData();
            // toString keeps objects, arrays and primitives alike, e.g. a quoted string stays
            // quoted; getJSON later gives null for anything but an object.
            customData.setCustomData(json.toString());
            return customData;
        }
    }

    public static class RealmStringListConverter implements JsonDeserializer<RealmList<String>>, JsonSerializer<RealmList<String>> {

        private RealmStringListConverter() {
        }

        @Override
        public RealmList<String> deserialize(JsonElement jsonArray, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final RealmList<String> list = new RealmList<>();
            // Expects a JSON array; each element is taken as a string, e.g. ["a", 1] gives "a" and
            // "1".
            for (JsonElement jsonElement : jsonArray.getAsJsonArray()) list.add(jsonElement.getAsString());
            return list;
        }

        @Override
        public JsonElement serialize(RealmList<String> src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonArray jsonArray = new JsonArray();
            // Writes each entry through the context, so the output is a JSON array of strings in
            // list order.
            for (String s : src) {
                jsonArray.add(context.serialize(s));
            }
            return jsonArray;
        }
    }


}
