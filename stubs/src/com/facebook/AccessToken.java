// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the signed-in user's token.
package com.facebook;

public class AccessToken {
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
