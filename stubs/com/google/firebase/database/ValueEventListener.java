// Stand-in for Firebase Realtime Database's ValueEventListener: told the value at a path when added and on each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
