// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // No clamping or wrapping, unlike the real LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
