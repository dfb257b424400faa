// Stand-in for Firebase Realtime Database: one in-memory JSON-like tree for every URL (the app's URLs are
// placeholders of its one database), with value listeners called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object[]> listeners = new ArrayList<>(); // {path, ValueEventListener}
    private Object root; // null, a leaf (String, Boolean, Long, Double) or a TreeMap never changed in place

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * The url argument is ignored and every URL gives the same in-memory tree, unlike Firebase,
     * which gives a separate instance for each database URL.
     */
    public static FirebaseDatabase getInstance(String url) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static Object at(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/"))
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]); else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    synchronized void write(String path, Object value) {
        Object old = root;
        root = with(root, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
        for (Object[] l : new ArrayList<>(listeners)) {
            String p = (String) l[0];
            boolean related = p.isEmpty() || path.isEmpty() || p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/");
            if (related && !Objects.equals(at(old, p), at(root, p))) deliver(l);
        }
    }

    synchronized void add(String path, ValueEventListener listener) {
        Object[] l = {path, listener};
        listeners.add(l);
        deliver(l);
    }

    synchronized void remove(String path, ValueEventListener listener) {
        listeners.removeIf(l -> l[0].equals(path) && l[1] == listener);
    }

    private void deliver(Object[] l) {
        String path = (String) l[0];
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), at(root, path));
        main.post(() -> {
            synchronized (this) {
                if (!listeners.contains(l)) return;
            }
            ((ValueEventListener) l[1]).onDataChange(snapshot);
        });
    }
}
