package com.belsatro.sdk;

import io.realm.Realm;
import io.realm.RealmModel;

/**
 * Single-object lookups by one field. Field names are the model's Java field names; a name that
 * is not a field of the class throws IllegalArgumentException, as Realm does.
 */
public class RealmQueryHelper {

    private RealmQueryHelper() {
    }

    /**
     * The first stored object of klass whose field equals value (a null value matches a null
     * field), or null when none does.
     */
    public static <T extends RealmModel> T findFirst(Realm realm, Class<T> klass, String field, String value) {
        return realm.where(klass).equalTo(field, value).findFirst();
    }

    /** Same lookup as {@link #findFirst}. */
    public static <T extends RealmModel> T findByField(Realm realm, Class<T> klass, String field, String value) {
        return findFirst(realm, klass, field, value);
    }

    /** Same lookup as {@link #findFirst}. */
    public static <T extends RealmModel> T findFirstByField(Realm realm, Class<T> klass, String field, String value) {
        return findFirst(realm, klass, field, value);
    }

    /** Same lookup as {@link #findFirst}. */
    public static <T extends RealmModel> T findFirstEqualTo(Realm realm, Class<T> klass, String field, String value) {
        return findFirst(realm, klass, field, value);
    }
}
