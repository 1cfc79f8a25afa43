package com.belsatro.sdk.db.realm.model.app;

import io.realm.RealmObject;

/**
 * RealmObject model for the app's cloud settings. Used as part of the parent BelsatroAppConfig. No
 * code reads any setting from it yet, so it holds no fields.
 */
public class CloudSettings extends RealmObject {
}
