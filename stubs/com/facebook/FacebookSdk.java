// Stand-in for the Facebook SDK's FacebookSdk, here because Facebook sign-in is an outside service
// that cannot be reached here (the Graph answers come from a folder, see GraphRequest).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** The stand-in has no network client or app id to set up. */
    public static void sdkInitialize(Context context) {
    }
}
