// Stand-in for Firebase Auth's GetTokenResult: the ID token sent as "Bearer" to the game's server.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
