// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.common;

// Never made here: the stand-in GoogleApiClient always connects.
public class ConnectionResult {
}
