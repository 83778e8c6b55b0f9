// Stand-in for Firebase Auth's FirebaseAuth (not the real SDK): the current user is the Google
// account the stand-in sign-in screen signed in, null when signed out.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.SignInActivity;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return SignInActivity.accountName == null ? null : new FirebaseUser(SignInActivity.accountName);
    }
}
