// Stand-in for the Facebook SDK (a sign-in service), written from the app's callers: the token of
// the signed-in stand-in account, which also carries that account's fields.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private final String token;
    private final JSONObject account;

    public AccessToken(String token, JSONObject account) {
        this.token = token;
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    JSONObject getAccount() {
        return account;
    }
}
