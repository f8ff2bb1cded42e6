// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
