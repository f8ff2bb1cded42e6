// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): keeps the application context where the sign-in is stored.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context context;

    public static void sdkInitialize(Context c) {
        context = c.getApplicationContext();
    }
}
