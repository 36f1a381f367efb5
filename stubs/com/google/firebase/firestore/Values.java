/*
 * Stand-in for the Firestore database service, in-memory, for running under Robolectric.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * How values are stored, compared and mapped to objects. Stored values are null, Boolean, Long,
 * Double, String, Timestamp, List and Map (String keys); anything else is turned into one of
 * these when written, a plain object into a map of its properties.
 */
final class Values {

    /** What get() returns for a field that is not there. */
    static final Object MISSING = new Object();

    private Values() {
    }

    // ---- Writing ----

    /** A deep copy in stored form; FieldValue markers are kept for the write to resolve. */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        // A Character is stored as its String here, while Firestore rejects Character values and
        // asks for Strings instead.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key type is accepted and turned into a String through String.valueOf, while
                // Firestore rejects maps whose keys are not Strings.
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(copy(item));
            return list;
        }
        // An array is stored as a List here, while Firestore refuses to serialize arrays and asks
        // for Lists instead.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) list.add(copy(Array.get(value, i)));
            return list;
        }
        return beanToMap(value);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) copy(map);
    }

    /** The document data of a set/add: a map, or a plain object's properties. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toData(Object data) {
        Object copied = copy(data);
        if (!(copied instanceof Map)) {
            throw new IllegalArgumentException("Invalid document data: " + data);
        }
        return (Map<String, Object>) copied;
    }

    /** Public fields, then public getters (getX, and isX for booleans), by property name. */
    private static Map<String, Object> beanToMap(Object bean) {
        // Only field and getter names are used here, and annotations are not read, unlike
        // Firestore, which skips members marked @Exclude and uses a @PropertyName value as the
        // stored name.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Field field : bean.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                map.put(field.getName(), copy(field.get(bean)));
            }
            for (Method method : bean.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                        || method.getDeclaringClass() == Object.class) {
                    continue;
                }
                String name = method.getName();
                Class<?> returns = method.getReturnType();
                String property;
                if (name.startsWith("get") && name.length() > 3 && returns != void.class) {
                    property = decapitalize(name.substring(3));
                } else if (name.startsWith("is") && name.length() > 2
                        && (returns == boolean.class || returns == Boolean.class)) {
                    property = decapitalize(name.substring(2));
                } else {
                    continue;
                }
                method.setAccessible(true);
                map.put(property, copy(method.invoke(bean)));
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Could not serialize " + bean.getClass().getName(), e);
        }
        return map;
    }

    /** set with merge (and a plain set on an empty document): nested maps are merged too. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> document, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object current = document.get(key);
            if (value instanceof FieldValue) {
                FieldValue fieldValue = (FieldValue) value;
                if (fieldValue.kind == FieldValue.DELETE) {
                    document.remove(key);
                } else {
                    document.put(key, resolve(fieldValue, current));
                }
            } else if (value instanceof Map) {
                Map<String, Object> target = current instanceof Map
                        ? (Map<String, Object>) current : new LinkedHashMap<>();
                merge(target, (Map<String, Object>) value);
                document.put(key, target);
            } else {
                document.put(key, value);
            }
        }
    }

    /** update: each key is a field path ("transactions.<id>") written into nested maps. */
    @SuppressWarnings("unchecked")
    static void update(Map<String, Object> document, Map<String, Object> fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String[] names = entry.getKey().split("\\.");
            Map<String, Object> parent = document;
            for (int i = 0; i < names.length - 1; i++) {
                Object child = parent.get(names[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    parent.put(names[i], child);
                }
                parent = (Map<String, Object>) child;
            }
            String last = names[names.length - 1];
            Object value = entry.getValue();
            if (value instanceof FieldValue && ((FieldValue) value).kind == FieldValue.DELETE) {
                parent.remove(last);
            } else if (value instanceof FieldValue) {
                parent.put(last, resolve((FieldValue) value, parent.get(last)));
            } else if (value instanceof Map) {
                Map<String, Object> replaced = new LinkedHashMap<>();
                merge(replaced, (Map<String, Object>) value);
                parent.put(last, replaced);
            } else {
                parent.put(last, value);
            }
        }
    }

    private static Timestamp lastServerTime = new Timestamp(0, 0);

    /**
     * Now, as the server's clock gives it: each write's time is later than the one before, even
     * within the same millisecond, so that writes made one after another keep their order.
     */
    private static synchronized Timestamp serverTime() {
        Timestamp now = Timestamp.now();
        if (now.compareTo(lastServerTime) <= 0) {
            long nanos = lastServerTime.getNanoseconds() + 1000L;
            now = new Timestamp(lastServerTime.getSeconds() + nanos / 1_000_000_000L, (int) (nanos % 1_000_000_000L));
        }
        lastServerTime = now;
        return now;
    }

    /** The stored value of a serverTimestamp or increment marker, given the field's value. */
    private static Object resolve(FieldValue fieldValue, Object current) {
        if (fieldValue.kind == FieldValue.SERVER_TIMESTAMP) return serverTime();
        Object amount = copy(fieldValue.amount);
        if (!(current instanceof Number)) return amount;
        if (current instanceof Long && amount instanceof Long) {
            return (Long) current + (Long) amount;
        }
        return ((Number) current).doubleValue() + ((Number) amount).doubleValue();
    }

    // ---- Reading and comparing ----

    /** The value at a field path ("readBy.<uid>"), or MISSING. */
    static Object get(Map<String, Object> data, String path) {
        Object value = data;
        for (String name : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(name)) return MISSING;
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }

    /** Equality as queries see it: numbers by value whatever their type. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** The order of value types: null, booleans, numbers, timestamps, strings, lists, maps. */
    static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        if (value instanceof Map) return 6;
        return 7;
    }

    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Two lists, or two maps, always compare as equal here, unlike Firestore, which orders
        // lists element by element and maps by their entries.
        return 0;
    }

    // ---- Mapping onto objects ----

    /**
     * A new object of the class (by its no-argument constructor) with each stored field set
     * through its setter or public field; unknown and null fields are left alone.
     */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " has no usable no-argument constructor", e);
        }
        // Keys are matched to setter and field names only, and annotations such as @PropertyName
        // or @DocumentId are ignored, unlike Firestore, which honours them when mapping a document
        // onto an object.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() != null) setProperty(object, entry.getKey(), entry.getValue());
        }
        return object;
    }

    private static void setProperty(Object object, String property, Object value) {
        Class<?> type = object.getClass();
        try {
            IllegalArgumentException failure = null;
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || !name.startsWith("set") || name.length() <= 3
                        || !decapitalize(name.substring(3)).equals(property)) {
                    continue;
                }
                Object converted;
                try {
                    converted = convert(value, method.getGenericParameterTypes()[0], property);
                } catch (IllegalArgumentException e) {
                    failure = e;
                    continue;
                }
                method.setAccessible(true);
                method.invoke(object, converted);
                return;
            }
            Field field = null;
            try {
                field = type.getField(property);
            } catch (NoSuchFieldException ignored) {
                // an unknown field is left alone
            }
            if (field != null && !Modifier.isStatic(field.getModifiers())
                    && !Modifier.isFinal(field.getModifiers())) {
                field.set(object, convert(value, field.getGenericType(), property));
            } else if (failure != null) {
                throw failure;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Could not deserialize object. Failed to set '" + property
                    + "' on " + type.getName(), e);
        }
    }

    /** The stored value as the target type; numbers convert to any number type. */
    private static Object convert(Object value, Type target, String property) {
        Class<?> raw = rawClass(target);
        if (raw == Object.class) return value;
        if (raw == int.class || raw == Integer.class) {
            // A Long or Double outside the int range is narrowed by intValue here, so it silently
            // wraps or truncates, where Firestore fails the conversion with an out-of-range error.
            if (value instanceof Number) return ((Number) value).intValue();
        } else if (raw == long.class || raw == Long.class) {
            if (value instanceof Number) return ((Number) value).longValue();
        } else if (raw == double.class || raw == Double.class) {
            if (value instanceof Number) return ((Number) value).doubleValue();
        } else if (raw == float.class || raw == Float.class) {
            if (value instanceof Number) return ((Number) value).floatValue();
        } else if (raw == short.class || raw == Short.class) {
            if (value instanceof Number) return ((Number) value).shortValue();
        } else if (raw == byte.class || raw == Byte.class) {
            if (value instanceof Number) return ((Number) value).byteValue();
        } else if (raw == Number.class) {
            if (value instanceof Number) return value;
        } else if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) return value;
        } else if (raw == String.class) {
            if (value instanceof String) return value;
        } else if (raw == Timestamp.class) {
            if (value instanceof Timestamp) return value;
        } else if (raw == Date.class) {
            if (value instanceof Timestamp) return ((Timestamp) value).toDate();
        } else if (raw.isEnum()) {
            if (value instanceof String) return enumValue(raw, (String) value);
        } else if (Map.class.isAssignableFrom(raw)) {
            if (value instanceof Map && raw.isAssignableFrom(LinkedHashMap.class)) {
                Type valueType = typeArgument(target, 1);
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object item = entry.getValue();
                    map.put((String) entry.getKey(),
                            item == null ? null : convert(item, valueType, property));
                }
                return map;
            }
        } else if (Collection.class.isAssignableFrom(raw)) {
            if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
                Type itemType = typeArgument(target, 0);
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(item == null ? null : convert(item, itemType, property));
                }
                return list;
            }
        } else if (value instanceof Map && !raw.isPrimitive() && !raw.isArray()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return toObject(map, raw);
        }
        throw new IllegalArgumentException("Could not deserialize object. Failed to convert a value"
                + " of type " + value.getClass().getName() + " to " + raw.getName()
                + " (found in field '" + property + "')");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
