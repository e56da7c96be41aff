/* Stand-in for the Facebook SDK's FacebookSdk (a sign-in and sharing service, not available
 * here): it only keeps the context it is initialized with. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context;
    }

    /**
     * Null before sdkInitialize here; the real SDK throws instead.
     */
    public static Context getApplicationContext() {
        return sContext;
    }
}
