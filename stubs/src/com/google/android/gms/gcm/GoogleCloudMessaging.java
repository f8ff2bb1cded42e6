// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
