// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Flags are only stored, never applied.
     */
    private boolean mapToolbar = true, myLocationButton = true, allGestures = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }
}
