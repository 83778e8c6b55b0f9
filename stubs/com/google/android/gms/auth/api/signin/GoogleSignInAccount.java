// Stand-in for Google sign-in's GoogleSignInAccount (not the real SDK): a device Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public String getEmail() {
        return account.name;
    }

    public Account getAccount() {
        return account;
    }
}
