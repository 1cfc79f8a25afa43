/*
 * Maps a BelsatroAppConfig object onto one Realm table row with six columns: three required
 * booleans, a single link and an ordered link list to TopicData, and a single link to
 * CloudSettings. BelsatroAppConfigColumnInfo looks up the column keys from the schema.
 * newProxyInstance places the realm, row and those keys in the thread-local
 * BaseRealm.objectContext, and realm$injectObjectContext copies them into the proxy before the
 * constructor finishes. Every realmGet$/realmSet$ pair then reads or writes the row through those
 * keys, with setters taking a separate path while the proxy is still under construction. The
 * static helpers import from JSON, copy and insert object graphs into a Realm, and detach managed
 * objects into unmanaged ones, sharing a per-call cache so each source object is written or copied
 * only once.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.CloudSettings;
import com.belsatro.sdk.db.realm.model.feed.TopicData;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy that keeps BelsatroAppConfig's fields in a Realm row instead of in Java fields. Getters
 * and setters read and write that row directly, and the static helpers import from JSON, copy,
 * insert and detach objects of this type.
 */
@SuppressWarnings("all")
public class com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy extends BelsatroAppConfig
    implements RealmObjectProxy, com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface {

    /**
     * Holds the native column key for each of the six persisted properties, found by name in the
     * live schema rather than fixed in code. Getters, setters and the static insert helpers read
     * these package-private fields directly when they address a column.
     */
    public static final class BelsatroAppConfigColumnInfo extends ColumnInfo {
        /**
         * Each key is what Row and Table calls take to pick a column. The keys are set once in a
         * constructor or by copy and are not changed elsewhere in this class.
         */
        long isDataServiceEnabledColKey;
        long isContestFirebaseConnectionColKey;
        long isLoginRequiredAtStartupColKey;
        long appWideTopicColKey;
        long defaultTopicsColKey;
        long cloudSettingsColKey;

        /**
         * super(6) sizes the base for six column entries, one per addColumnDetails call below.
         * Each call maps the Java field name to the internal column name (the same string here),
         * records both in the base, and returns the key stored in the matching field.
         */
        public BelsatroAppConfigColumnInfo(OsSchemaInfo schemaInfo) {
            super(6);
            // The name looked up here must match the class name given to the builder in
            // createExpectedObjectSchemaInfo, so the six property names below resolve against this
            // class's schema entry.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("BelsatroAppConfig");
            this.isDataServiceEnabledColKey = addColumnDetails("isDataServiceEnabled", "isDataServiceEnabled", objectSchemaInfo);
            this.isContestFirebaseConnectionColKey = addColumnDetails("isContestFirebaseConnection", "isContestFirebaseConnection", objectSchemaInfo);
            this.isLoginRequiredAtStartupColKey = addColumnDetails("isLoginRequiredAtStartup", "isLoginRequiredAtStartup", objectSchemaInfo);
            this.appWideTopicColKey = addColumnDetails("appWideTopic", "appWideTopic", objectSchemaInfo);
            this.defaultTopicsColKey = addColumnDetails("defaultTopics", "defaultTopics", objectSchemaInfo);
            this.cloudSettingsColKey = addColumnDetails("cloudSettings", "cloudSettings", objectSchemaInfo);
        }

        /**
         * Builds a copy of an existing column info. The base constructor takes care of the mutable
         * flag and the shared base data, and copy(src, this) then carries over the six keys, which
         * the base class does not know about.
         */
        public BelsatroAppConfigColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Returns a new instance built by the copy constructor, so it starts with the same six
         * keys as this one.
         */
        @Override
        public final ColumnInfo copy(boolean mutable) {
            return new BelsatroAppConfigColumnInfo(this, mutable);
        }

        /**
         * Copies the keys field by field. A new persisted property needs a line here as well as a
         * field and an addColumnDetails call, or copies would keep a stale key of zero for it.
         */
        @Override
        public final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both arguments must be BelsatroAppConfigColumnInfo, or the cast throws
            // ClassCastException.
            final BelsatroAppConfigColumnInfo src = (BelsatroAppConfigColumnInfo) rawSrc;
            final BelsatroAppConfigColumnInfo dst = (BelsatroAppConfigColumnInfo) rawDst;
            dst.isDataServiceEnabledColKey = src.isDataServiceEnabledColKey;
            dst.isContestFirebaseConnectionColKey = src.isContestFirebaseConnectionColKey;
            dst.isLoginRequiredAtStartupColKey = src.isLoginRequiredAtStartupColKey;
            dst.appWideTopicColKey = src.appWideTopicColKey;
            dst.defaultTopicsColKey = src.defaultTopicsColKey;
            dst.cloudSettingsColKey = src.cloudSettingsColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads and handed out unchanged by getExpectedObjectSchemaInfo. It
     * describes the six columns this proxy expects to find.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Null until realm$injectObjectContext runs. Every getter and setter reads column keys through
     * it, so a proxy that was never injected fails with NullPointerException on first access.
     */
    private BelsatroAppConfigColumnInfo columnInfo;
    /**
     * Holds this proxy's realm, row and construction flags. It is also null until injection, and
     * the null check in realm$injectObjectContext relies on this to run the injection only once.
     */
    private ProxyState<BelsatroAppConfig> proxyState;
    /**
     * Lazily created wrapper around the native list for defaultTopics. After the first
     * realmGet$defaultTopics call the same wrapper is returned on every call. Because it wraps an
     * OsList, it shows the row's current contents rather than a snapshot.
     */
    private RealmList<TopicData> defaultTopicsRealmList;

    /**
     * proxyState must already be set when this runs, as realm$injectObjectContext does. Otherwise
     * this line throws NullPointerException. Marking construction as finished switches every
     * setter from its construction-time branch to the normal validated write.
     */
    public com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Returns at once if a proxyState exists, so a repeated call cannot rebind the proxy to a
     * different row. Otherwise it takes the realm, row, column info, default-value flag and
     * excluded-field list from the thread-local context that newProxyInstance fills just before
     * calling the constructor.
     */
    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context holds this class's column info. newProxyInstance provides
        // it through getColumnInfo(BelsatroAppConfig.class). Any other ColumnInfo subclass throws
        // ClassCastException here.
        this.columnInfo = (BelsatroAppConfigColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<BelsatroAppConfig>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * checkIfValid runs first so that a closed Realm or a call from another thread fails before
     * the row is read. The value then comes straight from the native row, so it can change between
     * calls when the row is written elsewhere.
     */
    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isDataServiceEnabled() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isDataServiceEnabledColKey);
    }

    /**
     * While the proxy is under construction, the call is dropped unless the context accepts
     * default values. If they are accepted, it writes through the Table with the last argument
     * true, marking the value as a default. After construction it checks validity and writes the
     * row directly.
     */
    @Override
    public void realmSet$isDataServiceEnabled(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // Writes by object key through the Table rather than through the Row, with the flag
            // true to mark a construction-time default. The normal branch below uses
            // Row.setBoolean without that flag.
            row.getTable().setBoolean(columnInfo.isDataServiceEnabledColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isDataServiceEnabledColKey, value);
    }

    /**
     * Same read path as isDataServiceEnabled, using the isContestFirebaseConnection column key.
     */
    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isContestFirebaseConnection() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isContestFirebaseConnectionColKey);
    }

    /**
     * Same construction-time and normal branches as realmSet$isDataServiceEnabled, on the
     * isContestFirebaseConnection column.
     */
    @Override
    public void realmSet$isContestFirebaseConnection(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.isContestFirebaseConnectionColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isContestFirebaseConnectionColKey, value);
    }

    /**
     * Same read path as the other boolean getters, on the isLoginRequiredAtStartup column.
     */
    @Override
    @SuppressWarnings("cast")
    public boolean realmGet$isLoginRequiredAtStartup() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isLoginRequiredAtStartupColKey);
    }

    /**
     * Same two-branch write as the other boolean setters, on the isLoginRequiredAtStartup column.
     */
    @Override
    public void realmSet$isLoginRequiredAtStartup(boolean value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setBoolean(columnInfo.isLoginRequiredAtStartupColKey, row.getObjectKey(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setBoolean(columnInfo.isLoginRequiredAtStartupColKey, value);
    }

    /**
     * A null link returns null. Otherwise the target row key from getLink is handed to the realm,
     * which returns a TopicData bound to that row, with no excluded fields and the default-value
     * flag false.
     */
    @Override
    @SuppressWarnings("cast")
    public TopicData realmGet$appWideTopic() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.appWideTopicColKey)) {
            return null;
        }
        return (TopicData) proxyState.getRealm$realm().get(TopicData.class, proxyState.getRow$realm().getLink(columnInfo.appWideTopicColKey), false, Collections.<String>emptyList());
    }

    /**
     * The construction-time branch honours both the default-value flag and the excluded-field
     * list. It copies an unmanaged value into the Realm with copyToRealmOrUpdate so the link
     * points at a managed row. The normal branch does no copying: the value is cast to
     * RealmObjectProxy and its own row key is linked, so a plain unmanaged object cannot supply a
     * key there.
     */
    @Override
    public void realmSet$appWideTopic(TopicData value) {
        Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // createOrUpdateUsingJsonObject puts appWideTopic on this list when the JSON carries
            // that key. The construction-time value is then skipped, and the JSON value is set
            // after construction.
            if (proxyState.getExcludeFields$realm().contains("appWideTopic")) {
                return;
            }
            if (value != null) {
                boolean isManagedAppWideTopic = RealmObject.isManaged(value);
                if (!isManagedAppWideTopic) {
                    // Only unmanaged values are copied. A managed value is linked as it is, after
                    // the checkValidObject call below.
                    value = realm.copyToRealmOrUpdate(value);
                }
            }
            Row row = proxyState.getRow$realm();
            // A null default clears the link on the new row instead of leaving it unset.
            if (value == null) {
                row.nullifyLink(columnInfo.appWideTopicColKey);
                return;
            }
            proxyState.checkValidObject(value);
            row.getTable().setLink(columnInfo.appWideTopicColKey, row.getObjectKey(), c_2.a(((RealmObjectProxy) value)), true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Outside construction, null clears the link. Any other value is linked by its current row
        // key, so later changes to that TopicData row show through this link.
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.appWideTopicColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.appWideTopicColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    /**
     * checkIfValid runs even when the cached wrapper is returned, so a stale Realm still fails on
     * every call.
     */
    @Override
    public RealmList<TopicData> realmGet$defaultTopics() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (defaultTopicsRealmList != null) {
            return defaultTopicsRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.defaultTopicsColKey);
            defaultTopicsRealmList = new RealmList<TopicData>(TopicData.class, osList, proxyState.getRealm$realm());
            return defaultTopicsRealmList;
        }
    }

    /**
     * During construction, the call returns early when defaults are refused or the field is
     * excluded. Otherwise an unmanaged list is rebuilt into a new RealmList: null and managed
     * items are kept as they are, and each other item is replaced by its copyToRealmOrUpdate
     * result. Unlike the single-link setters, this branch does not return; it falls through to the
     * list write below.
     */
    @Override
    public void realmSet$defaultTopics(RealmList<TopicData> value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("defaultTopics")) {
                return;
            }
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<TopicData> original = value;
                value = new RealmList<TopicData>();
                for (TopicData item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealmOrUpdate(item));
                    }
                }
            }
        }

        // Both the construction-time path and the normal path reach this point. From here the
        // native list is made to hold exactly the items of value, in order.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.defaultTopicsColKey);
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
        if (value != null && value.size() == osList.size()) {
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                TopicData linkedObject = value.get(i);
                // checkValidObject runs on each item before its row key is read. The item is then
                // cast to RealmObjectProxy, so every element must be a managed object by this
                // point.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i,  ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Sizes differ or value is null: the list is emptied first, so null leaves an empty
            // list rather than a null field. For example, two items onto a three-item list give
            // removeAll and then two addRow calls, while three onto three take the setRow branch
            // above.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                TopicData linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    /**
     * Same lookup as realmGet$appWideTopic, resolving the link target as a CloudSettings object.
     */
    @Override
    @SuppressWarnings("cast")
    public CloudSettings realmGet$cloudSettings() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.cloudSettingsColKey)) {
            return null;
        }
        return (CloudSettings) proxyState.getRealm$realm().get(CloudSettings.class, proxyState.getRow$realm().getLink(columnInfo.cloudSettingsColKey), false, Collections.<String>emptyList());
    }

    /**
     * Same structure as realmSet$appWideTopic. The one difference is that an unmanaged value met
     * during construction is copied with copyToRealm instead of copyToRealmOrUpdate.
     */
    @Override
    public void realmSet$cloudSettings(CloudSettings value) {
        Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            // default value of the field is used
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("cloudSettings")) {
                return;
            }
            if (value != null) {
                boolean isManagedcloudSettings = RealmObject.isManaged(value);
                if (!isManagedcloudSettings) {
                    // copyToRealm is used here where the appWideTopic setter uses
                    // copyToRealmOrUpdate. Keep the two calls distinct when changing either
                    // setter.
                    value = realm.copyToRealm(value);
                }
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.cloudSettingsColKey);
                return;
            }
            proxyState.checkValidObject(value);
            row.getTable().setLink(columnInfo.cloudSettingsColKey, row.getObjectKey(), c_2.a(((RealmObjectProxy) value)), true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.cloudSettingsColKey);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.cloudSettingsColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Six persisted and no computed properties. This must stay in step with the addPersisted
        // calls below and with super(6) in BelsatroAppConfigColumnInfo.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("", "BelsatroAppConfig", false, 6, 0);
        // The three boolean columns. The trailing true marks each as required, which matches the
        // JSON importers rejecting null for these fields.
        builder.addPersistedProperty("", "isDataServiceEnabled", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("", "isContestFirebaseConnection", RealmFieldType.BOOLEAN, false, false, true);
        builder.addPersistedProperty("", "isLoginRequiredAtStartup", RealmFieldType.BOOLEAN, false, false, true);
        // Link properties name their target by internal class name. OBJECT holds one optional
        // link, and LIST holds an ordered list of links to TopicData rows.
        builder.addPersistedLinkProperty("", "appWideTopic", RealmFieldType.OBJECT, "TopicData");
        builder.addPersistedLinkProperty("", "defaultTopics", RealmFieldType.LIST, "TopicData");
        builder.addPersistedLinkProperty("", "cloudSettings", RealmFieldType.OBJECT, "CloudSettings");
        return builder.build();
    }

    /**
     * Gives out the single schema description built when the class loaded; no new one is created
     * per call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Creates a fresh column info for the given schema. Keys are looked up by property name in
     * that schema.
     */
    public static BelsatroAppConfigColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new BelsatroAppConfigColumnInfo(schemaInfo);
    }

    /**
     * Returns the internal class name, the same string held by ClassNameHelper and used for the
     * schema lookups above.
     */
    public static String getSimpleClassName() {
        return "BelsatroAppConfig";
    }

    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "BelsatroAppConfig";
    }

    /**
     * Creates a new row up front, then sets only the keys present in json; absent keys keep what
     * the new row was given at creation. The update flag is passed only to the nested TopicData
     * and CloudSettings imports, and this object itself is always created through
     * createObjectInternal.
     */
    @SuppressWarnings("cast")
    public static BelsatroAppConfig createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
            boolean update)
        throws JSONException {
        // Capacity 3 covers the three link fields, the only ones ever added to this list.
        final List<String> excludeFields = new ArrayList<String>(3);
        if (json.has("appWideTopic")) {
            excludeFields.add("appWideTopic");
        }
        if (json.has("defaultTopics")) {
            excludeFields.add("defaultTopics");
        }
        if (json.has("cloudSettings")) {
            excludeFields.add("cloudSettings");
        }
        // Link fields named in excludeFields are skipped while the object is created, so the code
        // below sets them from the JSON without first writing construction-time defaults.
        final BelsatroAppConfig obj = realm.createObjectInternal(BelsatroAppConfig.class, true, excludeFields);

        final com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface objProxy = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface) obj;
        // A present but null boolean aborts with IllegalArgumentException. Because the row was
        // created above, anything set before the throw is already written to it.
        if (json.has("isDataServiceEnabled")) {
            if (json.isNull("isDataServiceEnabled")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isDataServiceEnabled' to null.");
            } else {
                // JSONObject.getBoolean also accepts the strings "true" and "false" and throws
                // JSONException for any other value.
                objProxy.realmSet$isDataServiceEnabled((boolean) json.getBoolean("isDataServiceEnabled"));
            }
        }
        if (json.has("isContestFirebaseConnection")) {
            if (json.isNull("isContestFirebaseConnection")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isContestFirebaseConnection' to null.");
            } else {
                objProxy.realmSet$isContestFirebaseConnection((boolean) json.getBoolean("isContestFirebaseConnection"));
            }
        }
        if (json.has("isLoginRequiredAtStartup")) {
            if (json.isNull("isLoginRequiredAtStartup")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'isLoginRequiredAtStartup' to null.");
            } else {
                objProxy.realmSet$isLoginRequiredAtStartup((boolean) json.getBoolean("isLoginRequiredAtStartup"));
            }
        }
        if (json.has("appWideTopic")) {
            if (json.isNull("appWideTopic")) {
                objProxy.realmSet$appWideTopic(null);
            } else {
                // The nested object is imported by its own proxy with the same update flag and
                // then linked. Construction has finished by now, so the setter links the value
                // without copying it.
                TopicData appWideTopicObj = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("appWideTopic"), update);
                objProxy.realmSet$appWideTopic(appWideTopicObj);
            }
        }
        if (json.has("defaultTopics")) {
            if (json.isNull("defaultTopics")) {
                // JSON null goes through the setter, which empties the native list rather than
                // nulling the field.
                objProxy.realmSet$defaultTopics(null);
            } else {
                // Clearing first makes the list hold exactly the array's items in order. For
                // example, a two-element array gives a two-item list whatever the new row held.
                // Each element must be a JSON object, or getJSONObject throws JSONException.
                objProxy.realmGet$defaultTopics().clear();
                JSONArray array = json.getJSONArray("defaultTopics");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    TopicData defaultTopicsItem = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.createOrUpdateUsingJsonObject(realm, item, update);
                    objProxy.realmGet$defaultTopics().add(defaultTopicsItem);
                }
            }
        }
        // Same rule as appWideTopic: null clears the link, and an object is imported by the
        // CloudSettings proxy and then linked.
        if (json.has("cloudSettings")) {
            if (json.isNull("cloudSettings")) {
                objProxy.realmSet$cloudSettings(null);
            } else {
                CloudSettings cloudSettingsObj = com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("cloudSettings"), update);
                objProxy.realmSet$cloudSettings(cloudSettingsObj);
            }
        }
        return obj;
    }

    /**
     * Values are set on a plain unmanaged BelsatroAppConfig, and its row is written only by the
     * final copyToRealm, after the whole JSON object has been read.
     */
    @SuppressWarnings("cast")
    public static BelsatroAppConfig createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Fields are set on this plain object while the stream is read; the row itself is written
        // at the end.
        final BelsatroAppConfig obj = new BelsatroAppConfig();
        final com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface objProxy = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys are matched in any order. A null token on one of the three booleans throws, and
            // the exception comes from e_2.a with the reader and message.
            if (name.equals("isDataServiceEnabled")) {
                if (reader.peek() == JsonToken.NULL) {
                    throw e_2.a(reader, "Trying to set non-nullable field 'isDataServiceEnabled' to null.");
                } else {
                    objProxy.realmSet$isDataServiceEnabled((boolean) reader.nextBoolean());
                }
            } else if (name.equals("isContestFirebaseConnection")) {
                if (reader.peek() == JsonToken.NULL) {
                    throw e_2.a(reader, "Trying to set non-nullable field 'isContestFirebaseConnection' to null.");
                } else {
                    objProxy.realmSet$isContestFirebaseConnection((boolean) reader.nextBoolean());
                }
            } else if (name.equals("isLoginRequiredAtStartup")) {
                if (reader.peek() == JsonToken.NULL) {
                    throw e_2.a(reader, "Trying to set non-nullable field 'isLoginRequiredAtStartup' to null.");
                } else {
                    objProxy.realmSet$isLoginRequiredAtStartup((boolean) reader.nextBoolean());
                }
            } else if (name.equals("appWideTopic")) {
                if (reader.peek() == JsonToken.NULL) {
                    // skipValue consumes the null token so the reader moves on to the next name; a
                    // null setter then records the missing link.
                    reader.skipValue();
                    objProxy.realmSet$appWideTopic(null);
                } else {
                    TopicData appWideTopicObj = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$appWideTopic(appWideTopicObj);
                }
            } else if (name.equals("defaultTopics")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$defaultTopics(null);
                } else {
                    // A fresh list is set before the array is read, so an empty JSON array yields
                    // an empty list, not null. Items are added in array order.
                    objProxy.realmSet$defaultTopics(new RealmList<TopicData>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        TopicData item = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.createUsingJsonStream(realm, reader);
                        objProxy.realmGet$defaultTopics().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("cloudSettings")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$cloudSettings(null);
                } else {
                    CloudSettings cloudSettingsObj = com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$cloudSettings(cloudSettingsObj);
                }
            } else {
                // Keys this class does not know are skipped with their whole value, nested objects
                // and arrays included.
                reader.skipValue();
            }
        }
        reader.endObject();
        // The result is the managed copy returned by copyToRealm, not obj, which stays unmanaged.
        return realm.copyToRealm(obj);
    }

    /**
     * A live managed object from a Realm on another thread is rejected with
     * IllegalArgumentException. One already in a Realm with the same path is returned unchanged.
     * Frozen objects skip these checks. Everything else is looked up in the cache, and on a miss
     * it is copied.
     */
    public static BelsatroAppConfig copyOrUpdate(Realm realm, BelsatroAppConfigColumnInfo columnInfo, BelsatroAppConfig object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                            " threads cannot be copied into this Realm instance.");
                }
                // Same thread and same path means the object already lives in this Realm file, so
                // nothing is copied. A different path falls through to a copy.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (BelsatroAppConfig) cachedRealmObject;
        } else {
            return copy(realm, columnInfo, object, update, cache, flags);
        }
    }

    /**
     * The cache maps each source object to its new managed copy. A hit returns that copy, so a
     * graph with shared or circular links makes one row per source object.
     */
    public static BelsatroAppConfig copy(Realm realm, BelsatroAppConfigColumnInfo columnInfo, BelsatroAppConfig newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (BelsatroAppConfig) cachedRealmObject;
        } else {
            Table table = realm.getTable(BelsatroAppConfig.class);
            OsObjectBuilder builder = new OsObjectBuilder(table, flags);

            // Add all non-"object reference" fields
            builder.addBoolean(columnInfo.isDataServiceEnabledColKey, newObject.realmGet$isDataServiceEnabled());
            builder.addBoolean(columnInfo.isContestFirebaseConnectionColKey, newObject.realmGet$isContestFirebaseConnection());
            builder.addBoolean(columnInfo.isLoginRequiredAtStartupColKey, newObject.realmGet$isLoginRequiredAtStartup());

            // Create the underlying object and cache it before setting any object/objectlist references
            // This will allow us to break any circular dependencies by using the object cache.
            Row row = builder.createNewObject();
            com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy realmObjectCopy = newProxyInstance(realm, row);
            cache.put(newObject, realmObjectCopy);

            // Finally add all fields that reference other Realm Objects, either directly or through a list
            TopicData appWideTopicObj = newObject.realmGet$appWideTopic();
            if (appWideTopicObj == null) {
                realmObjectCopy.realmSet$appWideTopic(null);
            } else {
                // A linked TopicData is taken from the cache when it was already copied in this
                // call. Otherwise it is copied by the TopicData proxy with column info from the
                // schema, and the same cache and flags are passed on.
                TopicData cachetopicData = (TopicData) cache.get(appWideTopicObj);
                if (cachetopicData != null) {
                    realmObjectCopy.realmSet$appWideTopic(cachetopicData);
                } else {
                    realmObjectCopy.realmSet$appWideTopic(com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.TopicDataColumnInfo) realm.getSchema().getColumnInfo(TopicData.class), appWideTopicObj, update, cache, flags));
                }
            }

            RealmList<TopicData> defaultTopicsList = newObject.realmGet$defaultTopics();
            // A null source list leaves the new row's list as created. A non-null one is cleared
            // and filled in source order, using the same cache-or-copy rule as the single links.
            if (defaultTopicsList != null) {
                RealmList<TopicData> defaultTopicsRealmList = realmObjectCopy.realmGet$defaultTopics();
                defaultTopicsRealmList.clear();
                for (int i = 0; i < defaultTopicsList.size(); i++) {
                    TopicData defaultTopicsItem = defaultTopicsList.get(i);
                    TopicData cachedefaultTopics = (TopicData) cache.get(defaultTopicsItem);
                    if (cachedefaultTopics != null) {
                        defaultTopicsRealmList.add(cachedefaultTopics);
                    } else {
                        defaultTopicsRealmList.add(com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.TopicDataColumnInfo) realm.getSchema().getColumnInfo(TopicData.class), defaultTopicsItem, update, cache, flags));
                    }
                }
            }

            CloudSettings cloudSettingsObj = newObject.realmGet$cloudSettings();
            // Same cache-or-copy rule as appWideTopic, handled by the CloudSettings proxy.
            if (cloudSettingsObj == null) {
                realmObjectCopy.realmSet$cloudSettings(null);
            } else {
                CloudSettings cachecloudSettings = (CloudSettings) cache.get(cloudSettingsObj);
                if (cachecloudSettings != null) {
                    realmObjectCopy.realmSet$cloudSettings(cachecloudSettings);
                } else {
                    realmObjectCopy.realmSet$cloudSettings(com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.CloudSettingsColumnInfo) realm.getSchema().getColumnInfo(CloudSettings.class), cloudSettingsObj, update, cache, flags));
                }
            }

            return realmObjectCopy;
        }
    }

    /**
     * A live object already managed by a Realm with the same path is not written again; the call
     * returns c_2.a of its proxy. Otherwise a new row is created and its key cached before any
     * link is followed, so a link back to this object reuses that key. Null links are left unset,
     * and a null list adds nothing.
     */
    public static long insert(Realm realm, BelsatroAppConfig object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return c_2.a(realmObjectProxy);
            }
        }
        Table table = realm.getTable(BelsatroAppConfig.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppConfigColumnInfo columnInfo = (BelsatroAppConfigColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppConfig.class);
        long rowKey = OsObject.createRow(table);
        cache.put(object, rowKey);
        // The trailing false marks these as explicit values rather than defaults, unlike the
        // construction-time setters.
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isDataServiceEnabledColKey, rowKey, object.realmGet$isDataServiceEnabled(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isContestFirebaseConnectionColKey, rowKey, object.realmGet$isContestFirebaseConnection(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isLoginRequiredAtStartupColKey, rowKey, object.realmGet$isLoginRequiredAtStartup(), false);

        TopicData appWideTopicObj = object.realmGet$appWideTopic();
        if (appWideTopicObj != null) {
            // A cached key means the TopicData was already inserted in this call and is linked
            // again, not inserted a second time.
            Long cacheappWideTopic = cache.get(appWideTopicObj);
            if (cacheappWideTopic == null) {
                cacheappWideTopic = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insert(realm, appWideTopicObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.appWideTopicColKey, rowKey, cacheappWideTopic, false);
        }

        RealmList<TopicData> defaultTopicsList = object.realmGet$defaultTopics();
        if (defaultTopicsList != null) {
            // Wraps the new row's list natively and appends one row key per item. For example, the
            // same TopicData listed twice is inserted once and then added twice through the cache.
            OsList defaultTopicsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.defaultTopicsColKey);
            for (TopicData defaultTopicsItem : defaultTopicsList) {
                Long cacheItemIndexdefaultTopics = cache.get(defaultTopicsItem);
                if (cacheItemIndexdefaultTopics == null) {
                    cacheItemIndexdefaultTopics = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insert(realm, defaultTopicsItem, cache);
                }
                defaultTopicsOsList.addRow(cacheItemIndexdefaultTopics);
            }
        }

        CloudSettings cloudSettingsObj = object.realmGet$cloudSettings();
        if (cloudSettingsObj != null) {
            Long cachecloudSettings = cache.get(cloudSettingsObj);
            if (cachecloudSettings == null) {
                cachecloudSettings = com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.insert(realm, cloudSettingsObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.cloudSettingsColKey, rowKey, cachecloudSettings, false);
        }

        return rowKey;
    }

    /**
     * Bulk form of insert. The table, native pointer and column info are fetched once for the
     * whole batch. Objects already in the cache are skipped. Every element must be a
     * BelsatroAppConfig, or the cast throws ClassCastException.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(BelsatroAppConfig.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppConfigColumnInfo columnInfo = (BelsatroAppConfigColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppConfig.class);
        BelsatroAppConfig object = null;
        while (objects.hasNext()) {
            object = (BelsatroAppConfig) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
                    if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        // A managed object of this Realm is recorded with its own row key and not
                        // written, so later links to it in the batch resolve to that row.
                        cache.put(object, realmObjectProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long rowKey = OsObject.createRow(table);
                cache.put(object, rowKey);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isDataServiceEnabledColKey, rowKey, object.realmGet$isDataServiceEnabled(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isContestFirebaseConnectionColKey, rowKey, object.realmGet$isContestFirebaseConnection(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isLoginRequiredAtStartupColKey, rowKey, object.realmGet$isLoginRequiredAtStartup(), false);

                TopicData appWideTopicObj = object.realmGet$appWideTopic();
                if (appWideTopicObj != null) {
                    Long cacheappWideTopic = cache.get(appWideTopicObj);
                    if (cacheappWideTopic == null) {
                        cacheappWideTopic = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insert(realm, appWideTopicObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.appWideTopicColKey, rowKey, cacheappWideTopic, false);
                }

                RealmList<TopicData> defaultTopicsList = object.realmGet$defaultTopics();
                if (defaultTopicsList != null) {
                    OsList defaultTopicsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.defaultTopicsColKey);
                    for (TopicData defaultTopicsItem : defaultTopicsList) {
                        Long cacheItemIndexdefaultTopics = cache.get(defaultTopicsItem);
                        if (cacheItemIndexdefaultTopics == null) {
                            cacheItemIndexdefaultTopics = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insert(realm, defaultTopicsItem, cache);
                        }
                        defaultTopicsOsList.addRow(cacheItemIndexdefaultTopics);
                    }
                }

                CloudSettings cloudSettingsObj = object.realmGet$cloudSettings();
                if (cloudSettingsObj != null) {
                    Long cachecloudSettings = cache.get(cloudSettingsObj);
                    if (cachecloudSettings == null) {
                        cachecloudSettings = com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.insert(realm, cloudSettingsObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.cloudSettingsColKey, rowKey, cachecloudSettings, false);
                }
            }
        }
    }

    /**
     * Follows the same steps as single insert, except that nested objects use insertOrUpdate, null
     * links are nullified explicitly, and the list is reconciled. A new row is still created each
     * time.
     */
    public static long insertOrUpdate(Realm realm, BelsatroAppConfig object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
            if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return c_2.a(realmObjectProxy);
            }
        }
        Table table = realm.getTable(BelsatroAppConfig.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppConfigColumnInfo columnInfo = (BelsatroAppConfigColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppConfig.class);
        long rowKey = OsObject.createRow(table);
        cache.put(object, rowKey);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isDataServiceEnabledColKey, rowKey, object.realmGet$isDataServiceEnabled(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isContestFirebaseConnectionColKey, rowKey, object.realmGet$isContestFirebaseConnection(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isLoginRequiredAtStartupColKey, rowKey, object.realmGet$isLoginRequiredAtStartup(), false);

        TopicData appWideTopicObj = object.realmGet$appWideTopic();
        if (appWideTopicObj != null) {
            Long cacheappWideTopic = cache.get(appWideTopicObj);
            if (cacheappWideTopic == null) {
                cacheappWideTopic = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insertOrUpdate(realm, appWideTopicObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.appWideTopicColKey, rowKey, cacheappWideTopic, false);
        } else {
            // Null links are written as explicit nulls here, where insert leaves them unset.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.appWideTopicColKey, rowKey);
        }

        // The OsList wraps the row created above. The equal-size check below compares the source
        // list with that list's current size.
        OsList defaultTopicsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.defaultTopicsColKey);
        RealmList<TopicData> defaultTopicsList = object.realmGet$defaultTopics();
        if (defaultTopicsList != null && defaultTopicsList.size() == defaultTopicsOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are the same.
            int objects = defaultTopicsList.size();
            for (int i = 0; i < objects; i++) {
                TopicData defaultTopicsItem = defaultTopicsList.get(i);
                Long cacheItemIndexdefaultTopics = cache.get(defaultTopicsItem);
                if (cacheItemIndexdefaultTopics == null) {
                    cacheItemIndexdefaultTopics = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insertOrUpdate(realm, defaultTopicsItem, cache);
                }
                defaultTopicsOsList.setRow(i, cacheItemIndexdefaultTopics);
            }
        } else {
            // Same rule as the list setter: empty the list first, then append. A null source list
            // leaves it empty.
            defaultTopicsOsList.removeAll();
            if (defaultTopicsList != null) {
                for (TopicData defaultTopicsItem : defaultTopicsList) {
                    Long cacheItemIndexdefaultTopics = cache.get(defaultTopicsItem);
                    if (cacheItemIndexdefaultTopics == null) {
                        cacheItemIndexdefaultTopics = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insertOrUpdate(realm, defaultTopicsItem, cache);
                    }
                    defaultTopicsOsList.addRow(cacheItemIndexdefaultTopics);
                }
            }
        }

        // Same cache-or-insertOrUpdate rule as appWideTopic, with an explicit null when absent.
        CloudSettings cloudSettingsObj = object.realmGet$cloudSettings();
        if (cloudSettingsObj != null) {
            Long cachecloudSettings = cache.get(cloudSettingsObj);
            if (cachecloudSettings == null) {
                cachecloudSettings = com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.insertOrUpdate(realm, cloudSettingsObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.cloudSettingsColKey, rowKey, cachecloudSettings, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.cloudSettingsColKey, rowKey);
        }

        return rowKey;
    }

    /**
     * Bulk form of insertOrUpdate. It applies the same per-object steps to each element not
     * already in the cache, and records managed objects of this Realm by their existing row key.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(BelsatroAppConfig.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppConfigColumnInfo columnInfo = (BelsatroAppConfigColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppConfig.class);
        BelsatroAppConfig object = null;
        while (objects.hasNext()) {
            object = (BelsatroAppConfig) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy realmObjectProxy = (RealmObjectProxy) object;
                    if (realmObjectProxy.realmGet$proxyState().getRealm$realm() != null && realmObjectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, realmObjectProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long rowKey = OsObject.createRow(table);
                cache.put(object, rowKey);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isDataServiceEnabledColKey, rowKey, object.realmGet$isDataServiceEnabled(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isContestFirebaseConnectionColKey, rowKey, object.realmGet$isContestFirebaseConnection(), false);
                Table.nativeSetBoolean(tableNativePtr, columnInfo.isLoginRequiredAtStartupColKey, rowKey, object.realmGet$isLoginRequiredAtStartup(), false);

                TopicData appWideTopicObj = object.realmGet$appWideTopic();
                if (appWideTopicObj != null) {
                    Long cacheappWideTopic = cache.get(appWideTopicObj);
                    if (cacheappWideTopic == null) {
                        cacheappWideTopic = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insertOrUpdate(realm, appWideTopicObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.appWideTopicColKey, rowKey, cacheappWideTopic, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.appWideTopicColKey, rowKey);
                }

                OsList defaultTopicsOsList = new OsList(table.getUncheckedRow(rowKey), columnInfo.defaultTopicsColKey);
                RealmList<TopicData> defaultTopicsList = object.realmGet$defaultTopics();
                if (defaultTopicsList != null && defaultTopicsList.size() == defaultTopicsOsList.size()) {
                    // Named objectsCount because the method's iterator parameter is already called
                    // objects.
                    int objectsCount = defaultTopicsList.size();
                    for (int i = 0; i < objectsCount; i++) {
                        TopicData defaultTopicsItem = defaultTopicsList.get(i);
                        Long cacheItemIndexdefaultTopics = cache.get(defaultTopicsItem);
                        if (cacheItemIndexdefaultTopics == null) {
                            cacheItemIndexdefaultTopics = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insertOrUpdate(realm, defaultTopicsItem, cache);
                        }
                        defaultTopicsOsList.setRow(i, cacheItemIndexdefaultTopics);
                    }
                } else {
                    defaultTopicsOsList.removeAll();
                    if (defaultTopicsList != null) {
                        for (TopicData defaultTopicsItem : defaultTopicsList) {
                            Long cacheItemIndexdefaultTopics = cache.get(defaultTopicsItem);
                            if (cacheItemIndexdefaultTopics == null) {
                                cacheItemIndexdefaultTopics = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.insertOrUpdate(realm, defaultTopicsItem, cache);
                            }
                            defaultTopicsOsList.addRow(cacheItemIndexdefaultTopics);
                        }
                    }
                }

                CloudSettings cloudSettingsObj = object.realmGet$cloudSettings();
                if (cloudSettingsObj != null) {
                    Long cachecloudSettings = cache.get(cloudSettingsObj);
                    if (cachecloudSettings == null) {
                        cachecloudSettings = com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.insertOrUpdate(realm, cloudSettingsObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.cloudSettingsColKey, rowKey, cachecloudSettings, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.cloudSettingsColKey, rowKey);
                }
            }
        }
    }

    /**
     * objectContext.clear runs right after construction so a later constructor on this thread
     * cannot pick up this row. The constructor reads the context during injection, so this
     * set-construct-clear order must be kept.
     */
    public static com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(BelsatroAppConfig.class), false, Collections.<String> emptyList());
        com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy obj = new com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns null for a null input or past maxDepth. The cache keeps each unmanaged copy with the
     * smallest depth it was reached at. A repeat at the same or a greater depth returns that copy,
     * while a repeat at a smaller depth refills the same object so more of its graph is included.
     */
    public static BelsatroAppConfig createDetachedCopy(BelsatroAppConfig realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        BelsatroAppConfig unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new BelsatroAppConfig();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // For example, a row reached first at depth 2 and later at depth 1 is refilled,
                // not rebuilt. The refilled object is the one already linked from the first path,
                // so both paths share it.
                return (BelsatroAppConfig)cachedObject.object;
            }
            unmanagedObject = (BelsatroAppConfig) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface unmanagedCopy = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface) unmanagedObject;
        com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface realmSource = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxyInterface) realmObject;
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // The three booleans are copied at every depth that is reached.
        unmanagedCopy.realmSet$isDataServiceEnabled(realmSource.realmGet$isDataServiceEnabled());
        unmanagedCopy.realmSet$isContestFirebaseConnection(realmSource.realmGet$isContestFirebaseConnection());
        unmanagedCopy.realmSet$isLoginRequiredAtStartup(realmSource.realmGet$isLoginRequiredAtStartup());

        // Deep copy of appWideTopic
        unmanagedCopy.realmSet$appWideTopic(com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.createDetachedCopy(realmSource.realmGet$appWideTopic(), currentDepth + 1, maxDepth, cache));

        // Deep copy of defaultTopics
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$defaultTopics(null);
        } else {
            RealmList<TopicData> manageddefaultTopicsList = realmSource.realmGet$defaultTopics();
            RealmList<TopicData> unmanageddefaultTopicsList = new RealmList<TopicData>();
            unmanagedCopy.realmSet$defaultTopics(unmanageddefaultTopicsList);
            int nextDepth = currentDepth + 1;
            int size = manageddefaultTopicsList.size();
            for (int i = 0; i < size; i++) {
                TopicData item = com_belsatro_sdk_db_realm_model_feed_TopicDataRealmProxy.createDetachedCopy(manageddefaultTopicsList.get(i), nextDepth, maxDepth, cache);
                unmanageddefaultTopicsList.add(item);
            }
        }

        // Deep copy of cloudSettings
        unmanagedCopy.realmSet$cloudSettings(com_belsatro_sdk_db_realm_model_app_CloudSettingsRealmProxy.createDetachedCopy(realmSource.realmGet$cloudSettings(), currentDepth + 1, maxDepth, cache));

        return unmanagedObject;
    }

    /**
     * An invalid object prints only "Invalid object". Otherwise links print as their type name or
     * null, and the list as its size. For example, two topics print as
     * "{defaultTopics:RealmList<TopicData>[2]}".
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("BelsatroAppConfig = proxy[");
        stringBuilder.append("{isDataServiceEnabled:");
        stringBuilder.append(realmGet$isDataServiceEnabled());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isContestFirebaseConnection:");
        stringBuilder.append(realmGet$isContestFirebaseConnection());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isLoginRequiredAtStartup:");
        stringBuilder.append(realmGet$isLoginRequiredAtStartup());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{appWideTopic:");
        stringBuilder.append(realmGet$appWideTopic() != null ? "TopicData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{defaultTopics:");
        stringBuilder.append("RealmList<TopicData>[").append(realmGet$defaultTopics().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cloudSettings:");
        stringBuilder.append(realmGet$cloudSettings() != null ? "CloudSettings" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Null before injection. Static helpers use this to reach another proxy's realm and row.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Built from realm path, table name (from b_2.a) and row key, the same three values equals
     * compares, so equal proxies hash alike. Version and frozen state are left out, which only
     * lets unequal objects collide.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = b_2.a(proxyState);
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int. For example, key 5 gives 5, and key 4294967297 gives
        // 4294967297 ^ 1 = 4294967296, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Proxies are equal only when they have the same class, Realm path, frozen state, version,
     * table name and row key. The same row seen from a live and a frozen Realm, or at two
     * versions, is therefore unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The getClass check above ensures this cast cannot fail.
        com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy aBelsatroAppConfig = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy)o;

        BaseRealm realm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aBelsatroAppConfig.proxyState.getRealm$realm();
        String path1 = realm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // Comparing version IDs keeps two frozen snapshots of one row at different versions from
        // counting as equal.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = b_2.a(proxyState);
        String otherTableName = b_2.a(aBelsatroAppConfig.proxyState);
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) return false;

        // Last check: the same path, version and table still need the same row key.
        if (proxyState.getRow$realm().getObjectKey() != aBelsatroAppConfig.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
