// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // Null target accepted here; the real one throws.
        this.target = target;
        this.zoom = zoom;
    }
}
