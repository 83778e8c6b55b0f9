// Stand-in for the Google sign-in screen (not the real SDK): signs in the device's first Google
// account (AccountManager, type "com.google") and answers RESULT_OK with its name, or
// RESULT_CANCELED when the device has none. GoogleSignInClient and AuthUI open it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    /**
     * The action AuthUI's intent names, as AuthUI has no context for an explicit one.
     */
    public static final String ACTION = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_ACCOUNT = "account";

    /**
     * The signed-in account's name, null when signed out. FirebaseAuth reads it, AuthUI.signOut
     * clears it.
     */
    public static String accountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the real chooser, this sees only accounts visible to the app, which on recent
        // Android releases may be none.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            accountName = accounts[0].name;
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, accountName));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
