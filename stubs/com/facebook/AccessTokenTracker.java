// Stand-in for the Facebook SDK's AccessTokenTracker, here because Facebook sign-in is an outside
// service that cannot be reached here. Trackers hear of each change of the current token, on the
// thread that made it, from creation until stopTracking.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        // Nothing checks that the SDK was set up, unlike the SDK's tracker, which throws before
        // that.
        TRACKING.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void changed(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : TRACKING) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
