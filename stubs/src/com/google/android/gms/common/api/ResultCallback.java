// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
