// Stand-in for Google Play services (not served; none runs without the Google Play services app).
// The fused provider hands on to Android's LocationManager, GPS provider.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
    // each caller's listener or PendingIntent -> its LocationManager listener
    private final Map<Object, android.location.LocationListener> requests = new HashMap<Object, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, where the library's method returns a PendingResult<Status>.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        add(client, request, listener, new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                if (client.isConnected())
                    listener.onLocationChanged(location);
                else
                    remove(client, listener);
            }
        });
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
        add(client, request, intent, new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                try {
                    intent.send(client.getContext(), 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                } catch (PendingIntent.CanceledException e) {
                    remove(client, intent);
                }
            }
        });
    }

    /**
     * Also returns nothing, unlike the library's PendingResult<Status>.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        remove(client, intent);
    }

    private void add(GoogleApiClient client, LocationRequest request, Object caller, android.location.LocationListener l) {
        remove(client, caller);
        requests.put(caller, l);
        // Only the interval reaches LocationManager; the request's priority and fastest interval
        // are ignored, though the library honours both.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, l, Looper.getMainLooper());
    }

    private void remove(GoogleApiClient client, Object caller) {
        android.location.LocationListener l = requests.remove(caller);
        if (l != null)
            manager(client).removeUpdates(l);
    }

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
