// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): app events; there is nothing to log to.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
