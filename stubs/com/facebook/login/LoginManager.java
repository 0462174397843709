// Stand-in for the Facebook SDK's LoginManager, here because Facebook sign-in is an outside service
// that cannot be reached here: logging out drops the current token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        // Only the token is cleared; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
