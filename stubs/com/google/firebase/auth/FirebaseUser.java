// Stand-in for Firebase Auth's FirebaseUser (not the real SDK): the signed-in Google account.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
