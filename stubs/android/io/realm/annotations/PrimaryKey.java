// Stand-in for Realm Java's PrimaryKey annotation, keeping objects in memory: the in-memory store
// keys copyToRealm / copyToRealmOrUpdate on the field carrying it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
