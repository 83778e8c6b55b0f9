// Stand-in for the Dropbox SDK's FullAccount (not the real SDK): the account's e-mail.
package com.dropbox.core.v2.users;

public class FullAccount {

    private final String email;

    FullAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
