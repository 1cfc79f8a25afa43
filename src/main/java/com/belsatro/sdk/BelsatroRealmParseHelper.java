package com.belsatro.sdk;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Helper to parsing data from json into realm models.
 */
public class BelsatroRealmParseHelper {

    /**
     * Copies each JSON entry into the same-named field through its setter. Keys with no field and
     * the primary key are skipped. Fields of other types are ignored, including Date and
     * primitives such as int, because Number.class is not assignable from int.class. A JSON null
     * clears a field of any type but a primitive one.
     */
    public static void fillModelFromJson(Realm db, JsonObject json, RealmModel o) {
        Set<Map.Entry<String, JsonElement>> entrySet = json.entrySet();

        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();
            JsonElement el = entry.getValue();

            Field field = findField(o.getClass(), key);
            if(field == null) {
                continue;
            }

            // PrimaryKey has been set already and cannot be updated here.
            if(field.isAnnotationPresent(PrimaryKey.class)) {
                continue;
            }

            Class<?> fieldClass = field.getType();

            if (el.isJsonNull()) {
                if (!fieldClass.isPrimitive()) {
                    callSetter(o, key, (Object) null);
                }

            } else if (String.class.isAssignableFrom(fieldClass)) {
                // A value with no string form is stored as its JSON text.
                try {
                    callSetter(o, key, el.getAsString());
                } catch(UnsupportedOperationException | IllegalStateException e) {
                    // setup an json string for this element if its an array or object
                    e.printStackTrace();
                    callSetter(o, key, el.toString());
                }

            } else if (Number.class.isAssignableFrom(fieldClass)) { // catches Byte, Short, Integer, Long, Float, Double, BigInteger, BigDecimal
                callSetter(o, key, getAsNumberOf(el, fieldClass));

            } else if (Boolean.class.isAssignableFrom(fieldClass)) {
                callSetter(o, key, el.getAsBoolean());

            } else if (RealmList.class.isAssignableFrom(fieldClass)) {
                Type genericType = field.getGenericType();
                if(genericType instanceof ParameterizedType) {
                    // The first type argument is the element class. Array entries that are not
                    // JSON objects are dropped.
                    Class<?> typeClass = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
                    JsonArray jsonArr = el.getAsJsonArray();

                    // A new list replaces the stored one. Each element is stored or merged through
                    // parseData.
                    RealmList<RealmModel> realmList = new RealmList<>();
                    for (int i = 0; i < jsonArr.size(); i++) {
                        JsonElement arrEl = jsonArr.get(i);
                        if(arrEl.isJsonObject()) {
                            realmList.add(parseData(db, typeClass, arrEl.getAsJsonObject()));
                        }
                    }

                    callSetter(o, key, realmList);
                }
                
            } else if (RealmModel.class.isAssignableFrom(fieldClass)) {
                // The nested object is stored in the realm before it is linked.
                callSetter(o, key, parseData(db, fieldClass, el.getAsJsonObject()));
            }
        }
    }

    /**
     * Find a setter from provided field name and call that setter with given arguments.
     * @param o where to call the setter
     * @param fieldName the field related to the setter
     * @param arguments arguments to pass
     */
    public static void callSetter(Object o, String fieldName, Object... arguments) {
        // The setter name is "set" plus the capitalised field name, for example "title" gives
        // "setTitle". The setter must take the field's declared type. An empty name, a missing
        // field or a missing setter returns silently. Failures thrown inside the setter are only
        // printed.
        Class<?> klass = o.getClass();
        Method setter = null;

        if (!fieldName.isEmpty()) {
            // First letter in fieldName to upper case
            StringBuilder setterBuilder = new StringBuilder(4 + fieldName.length());
            setterBuilder.append("set");
            setterBuilder.append(Character.toUpperCase(fieldName.charAt(0)));
            if (fieldName.length() > 1) {
                setterBuilder.append(fieldName.substring(1));
            }
            String setterName = setterBuilder.toString();

            Field field = findField(klass, fieldName);

            if (field != null) {
                setter = findMethod(klass, setterName, field.getType());
            }
        }

        if (setter == null) {
            return;
        }

        try {
            setter.invoke(o, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a stored object by its primary key. Only String, Byte, Short, Integer and Long
     * values are queried. Other value types, or a class with no primary key, return null.
     */
    public static <T extends RealmModel> T getWithPrimaryKey(Realm db, Class<T> klass, Object primaryKeyValue) {

        // Find primary key of data in realm
        final Field primaryKeyField = findPrimaryKeyField(klass);
        final String field = primaryKeyField != null ? primaryKeyField.getName() : null;
        if (CTextUtils.isEmpty(field)) {
            return null; // return null as no primary key field was found
        } else if (primaryKeyValue == null) { // if no value for primary key then check if column is called with isNull() instead
            final Field nullableField = findField(klass, field);
            if( nullableField == null) {
                return null;
            }

            // do not query not nullable primitive types. "isNull" does not work for primitive types.
            final Class fieldType = nullableField.getType();
            // isNull only works on nullable columns, so a null key value is searched only when the
            // field is not primitive and not @Required.
            if (!fieldType.isPrimitive() && !nullableField.isAnnotationPresent(Required.class)) {
                return db.where(klass).isNull(field).findFirst();
            } else {
                return null;
            }
        } else if (primaryKeyValue instanceof String) {
            return db.where(klass).equalTo(field, (String) primaryKeyValue).findFirst();
        } else if (primaryKeyValue instanceof Byte) {
            return db.where(klass).equalTo(field, (Byte) primaryKeyValue).findFirst();
        } else if (primaryKeyValue instanceof Short) {
            return db.where(klass).equalTo(field, (Short) primaryKeyValue).findFirst();
        } else if (primaryKeyValue instanceof Integer) {
            return db.where(klass).equalTo(field, (Integer) primaryKeyValue).findFirst();
        } else if (primaryKeyValue instanceof Long) {
            return db.where(klass).equalTo(field, (Long) primaryKeyValue).findFirst();
        }

        return null;
    }

    /**
     * Check if the timestamp field inside the json object is older than the value in the realm model
     *
     * @param model Model to compare against
     * @param timestampField Json field to compare against
     * @param json Json to compare with model
     * @return true if outdated, else false
     */
    public static boolean isOutdated(RealmModel model, String timestampField, JsonObject json) {
        if( TextUtils.isEmpty(timestampField)) {
            return false; // nothing to compare against
        }

        JsonElement modifiedTimeEl = json.get(timestampField);

        if( modifiedTimeEl != null && !modifiedTimeEl.isJsonNull()) {

            String dateString = modifiedTimeEl.getAsString();
            if (!TextUtils.isEmpty(dateString)  ) {

                Class<?> klass = model.getClass();

                Method modifiedTimeMethod = null;

                if (!timestampField.isEmpty()) {
                    // First letter in fieldName to upper case
                    Field field = findField(klass, timestampField);
                    boolean isBoolean = false;
                    if (field != null) {
                        isBoolean = Boolean.class.isAssignableFrom(field.getType());
                    }

                    StringBuilder getterBuilder = new StringBuilder(3 + timestampField.length());
                    getterBuilder.append(isBoolean ? "is" : "get");
                    getterBuilder.append(Character.toUpperCase(timestampField.charAt(0)));
                    if (timestampField.length() > 1) {
                        getterBuilder.append(timestampField.substring(1));
                    }
                    String setterName = getterBuilder.toString();

                    modifiedTimeMethod = findMethod(klass, setterName);
                }
                if (modifiedTimeMethod != null && modifiedTimeMethod.getReturnType().isAssignableFrom(Date.class)) {

                    try {
                        Date dateInModel = (Date) modifiedTimeMethod.invoke(model);

                        Date dateOnlineDate = BelsatroUtil.time().parseServerTime(dateString);
                        if (dateOnlineDate != null && dateInModel != null) {

                            if (dateInModel.after(dateOnlineDate)) {
                                QLog.d("C-RealmParseHelper", "outdated data[%s]", klass.getSimpleName());
                                return true;
                            }
                        }
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Parse json into a model for a specific class
     */
    public static <T extends RealmModel> T parseData(Realm db, Class<?> klass, JsonObject json) {

        Field primaryKeyField = findPrimaryKeyField(klass);
        if( primaryKeyField == null) {
            T object = null;

            try {
                object = (T) klass.getConstructor().newInstance();

                fillModelFromJson(db, json, object);
                return db.copyToRealm(object);
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }

        JsonElement uidElement = json.get(primaryKeyField.getName());
        if( uidElement == null) {
            return null;
        }

        // Key types other than String and Number leave the value null, which searches for a null
        // key.
        Object primaryKeyValue = null;
        Class<?> fieldClass = primaryKeyField.getType();
        if (String.class.equals(fieldClass)) {
            primaryKeyValue = uidElement.getAsString();
        } else if (Number.class.isAssignableFrom(fieldClass)) { // catches Byte, Short, Integer, Long, Float, Double, BigInteger, BigDecimal
            primaryKeyValue = getAsNumberOf(uidElement, fieldClass);
        }

        T object = getWithPrimaryKey(db, (Class<T>) klass, primaryKeyValue);

        if( object != null ) {

            // keep the stored model when the json data is older
            if( isOutdated(object, "updated", json) ) {
                return object;
            }
        }

        if( object == null) {

            try {
                // create new object from default constructor
                object = (T) klass.getConstructor().newInstance();

                // set primary key field
                callSetter(object, primaryKeyField.getName(), primaryKeyValue);
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Set the time when we updated the data in this model.
        callSetter(object, "internalUpdateTime", new Date());

        fillModelFromJson(db, json, object);

        return db.copyToRealmOrUpdate(object);
    }

    /**
     * Iterate all fields until we find the {@link PrimaryKey} or parent obj is root
     * @param klass to find {@link PrimaryKey} of
     * @return if found {@link PrimaryKey} non-null, else null (no {@link PrimaryKey} found in model)
     */
    @Nullable public static Field findPrimaryKeyField(Class klass) {
        for(Field field: klass.getDeclaredFields()) {
            if( field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }

        Class parentKlass = klass.getSuperclass();
        if(parentKlass != null && !parentKlass.isAssignableFrom(RealmModel.class)) {
            return findPrimaryKeyField(parentKlass);
        }

        return null;
    }

    /**
     * Includes private fields and walks superclasses up to, but not including, Object.
     */
    public static @Nullable Field findField(Class klass, String fieldName) {
        try {
            return klass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class parentKlass = klass.getSuperclass();
            if(parentKlass != null && !parentKlass.isAssignableFrom(RealmModel.class)) {
                return findField(parentKlass, fieldName);
            }
        }
        return null;
    }

    public static @Nullable Method findMethod(Class klass, String methodName, Class<?>... parameterTypes) {
        try {
            return klass.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Class parentKlass = klass.getSuperclass();
            if(parentKlass != null && !parentKlass.isAssignableFrom(RealmModel.class)) {
                return findMethod(parentKlass, methodName, parameterTypes);
            }
        }
        return null;
    }

    /**
     * The JSON number as the given Number class, so that a setter taking that class accepts it.
     */
    private static Number getAsNumberOf(JsonElement el, Class<?> numberClass) {
        if (Byte.class.equals(numberClass)) return el.getAsByte();
        if (Short.class.equals(numberClass)) return el.getAsShort();
        if (Integer.class.equals(numberClass)) return el.getAsInt();
        if (Long.class.equals(numberClass)) return el.getAsLong();
        if (Float.class.equals(numberClass)) return el.getAsFloat();
        if (Double.class.equals(numberClass)) return el.getAsDouble();
        if (BigInteger.class.equals(numberClass)) return el.getAsBigInteger();
        if (BigDecimal.class.equals(numberClass)) return el.getAsBigDecimal();
        return el.getAsNumber();
    }
}
