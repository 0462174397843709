// Stand-in for the Facebook SDK's CallbackManager, here because Facebook sign-in is an outside
// service that cannot be reached here. The stand-in LoginButton signs in at once, without a login
// screen, so no activity result is ever the SDK's: none is handled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
