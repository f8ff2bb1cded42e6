// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
