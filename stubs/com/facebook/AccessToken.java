// Stand-in for the Facebook SDK's AccessToken, here because Facebook sign-in is an outside service
// that cannot be reached here: LoginButton makes a token without a network, LoginManager drops it.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Trackers are called at once, even when nothing changed; the SDK broadcasts only a
        // change.
        AccessTokenTracker.changed(old, accessToken);
    }
}
