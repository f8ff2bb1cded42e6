// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.location;

// The app reads none of its values.
public class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
