// Stand-in for Firebase Storage's StorageReference: a path whose bytes FirebaseStorage keeps in memory.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = path;
        for (String name : pathString.split("/"))
            if (!name.isEmpty()) p = p.isEmpty() ? name : p + "/" + name;
        return new StorageReference(storage, p);
    }

    public Task<Void> putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.files.put(path, bytes.clone());
        }
        return Tasks.forResult(null);
    }

    /** Fails when nothing is stored at the path or it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.files.get(path);
        }
        if (bytes == null) return Tasks.forException(new Exception("Object does not exist at location."));
        if (bytes.length > maxDownloadSizeBytes) return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        return Tasks.forResult(bytes.clone());
    }
}
