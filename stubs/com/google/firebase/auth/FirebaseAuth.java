// Stand-in for Firebase Auth (a sign-in service): anonymous and e-mail users with a random uid, kept in memory;
// auth state listeners are called on the main thread when added and on each sign-in or sign-out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Map<String, FirebaseUser> accounts = new HashMap<>(); // by e-mail
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** An anonymous user already signed in stays the user. */
    public Task<AuthResult> signInAnonymously() {
        if (currentUser != null && currentUser.isAnonymous()) return Tasks.forResult(new AuthResult(currentUser));
        return signedIn(new FirebaseUser(UUID.randomUUID().toString().replace("-", "")));
    }

    /**
     * Any e-mail and password are accepted, unlike Firebase Auth, which fails on a malformed
     * address or a password under six characters; failures here are plain Exceptions, not
     * Firebase's typed ones.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        user.link(email, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!accounts.containsKey(email) || !accounts.get(email).password.equals(password))
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        return signedIn(accounts.get(email));
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners)
            main.post(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
    }
}
