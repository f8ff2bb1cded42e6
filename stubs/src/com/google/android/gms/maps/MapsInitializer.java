// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    /**
     * Empty here, unlike the real initializer.
     */
    public static void initialize(Context context) {
    }
}
