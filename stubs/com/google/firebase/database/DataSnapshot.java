// Stand-in for Firebase Realtime Database's DataSnapshot: the value at one path of the in-memory tree at one moment.
package com.google.firebase.database;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.at(node, path) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
        return children;
    }

    /** String, Boolean, Long, Double, HashMap or, for keys 0..n, ArrayList; null when nothing is there. */
    public Object getValue() {
        return plain(node);
    }

    /**
     * Gson fills fields directly and ignores setters and constructors, whereas Firebase's mapper
     * uses public fields and setters and needs a no-argument constructor.
     */
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : GSON.fromJson(GSON.toJsonTree(plain(node)), valueType);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        HashMap<String, Object> out = new HashMap<>();
        int max = -1;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
            max = max == -2 || !e.getKey().matches("0|[1-9][0-9]{0,8}") ? -2 : Math.max(max, Integer.parseInt(e.getKey()));
        }
        if (max < 0 || max >= 2 * map.size()) return out;
        ArrayList<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
        out.forEach((k, v) -> list.set(Integer.parseInt(k), v));
        return list;
    }
}
