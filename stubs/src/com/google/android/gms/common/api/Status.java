// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Settings gives back RESULT_CANCELED even after GPS is turned on.
        if (resolution != null)
            activity.startActivityForResult(resolution, requestCode);
    }
}
