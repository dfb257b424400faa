// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private static long lastPushId;
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String p = path;
        for (String key : pathString.split("/"))
            if (!key.isEmpty()) p = p.isEmpty() ? key : p + "/" + key;
        return new DatabaseReference(database, p);
    }

    public DatabaseReference getRef() {
        return this;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A child with a new key; keys sort in the order they were made. */
    public DatabaseReference push() {
        // Keys are '-' and 16 hex digits of the millisecond time shifted left 12 bits, or the last
        // value plus one, so a second push in the same millisecond gets the next number;
        // Firebase's push ids are 20 characters instead.
        synchronized (DatabaseReference.class) {
            lastPushId = Math.max(System.currentTimeMillis() << 12, lastPushId + 1);
            return child(String.format("-%016x", lastPushId));
        }
    }

    public Task<Void> setValue(Object value) {
        database.write(path, stored(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }

    /** JSON-like form: whole numbers as Long, others as Double; maps, lists and objects' properties as maps. */
    static Object stored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            boolean whole = !(value instanceof Double || value instanceof Float) || (d == Math.rint(d) && Math.abs(d) < 9e18);
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection || value.getClass().isArray()) {
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
            int n = items != null ? items.length : Array.getLength(value);
            for (int i = 0; i < n; i++) put(map, String.valueOf(i), items != null ? items[i] : Array.get(value, i));
        } else {
            try {
                for (Field f : value.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class))
                        put(map, f.getName(), f.get(value));
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    int skip = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (skip == 0 || name.length() == skip || m.getParameterCount() > 0 || Modifier.isStatic(m.getModifiers())
                            || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Exclude.class)) continue;
                    put(map, Character.toLowerCase(name.charAt(skip)) + name.substring(skip + 1), m.invoke(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(TreeMap<String, Object> map, String key, Object value) {
        Object v = stored(value);
        if (v != null) map.put(key, v);
    }
}
