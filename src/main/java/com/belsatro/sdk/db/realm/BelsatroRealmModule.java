package com.belsatro.sdk.db.realm;

/**
 * The Realm module of the SDK: the schema holds every model class of this library. Passed to
 * RealmConfiguration.Builder.modules(...) by BelsatroRealm. (With Realm's annotation processor it
 * carries {@code @RealmModule(library = true, allClasses = true)}; the in-memory Realm stand-in
 * keeps any model class and has no module annotation.)
 */
public class BelsatroRealmModule {
}
