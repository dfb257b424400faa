// Stand-in for Firebase Auth's FirebaseUser: a uid and, once signed up or linked by e-mail, an e-mail address.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private String email;
    String password;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    /** The token is the uid, so a stand-in server can tell who calls. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (FirebaseAuth.getInstance()) {
            if (email != null || FirebaseAuth.accounts.containsKey(credential.email))
                return Tasks.forException(new Exception("This credential is already associated with a different user account."));
            link(credential.email, credential.password);
        }
        return Tasks.forResult(new AuthResult(this));
    }

    void link(String email, String password) {
        this.email = email;
        this.password = password;
        FirebaseAuth.accounts.put(email, this);
    }
}
