// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocation;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener clickListener;
    private InfoWindowAdapter adapter;
    private Marker shown;
    private View info;
    private int ids;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag; unlike the library, no location dot is drawn.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocation = enabled;
    }

    /**
     * Jumps at once, without the library's animation.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        view.requestLayout();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        clickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        final ImageView icon = new ImageView(view.getContext());
        final Marker marker = new Marker("m" + ids++, options, icon) {
            public void showInfoWindow() {
                hideInfoWindow();
                // With no adapter nothing shows; the library would show its default window with
                // title and snippet.
                if (adapter == null)
                    return;
                info = adapter.getInfoWindow(this);
                if (info == null)
                    info = adapter.getInfoContents(this);
                if (info != null) {
                    shown = this;
                    view.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            public void remove() {
                view.removeView(icon);
                if (shown == this)
                    hideInfoWindow();
            }
        };
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An unconsumed click only opens the window; the library also centres the camera
                // on the marker.
                if (clickListener == null || !clickListener.onMarkerClick(marker))
                    marker.showInfoWindow();
            }
        });
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    // Lays each marker's view with its bottom centre on its point (the camera's target at the map's centre,
    // 256*2^zoom/360 pixels a degree), and the info window just above its marker.
    void layout() {
        // Latitude is scaled linearly like longitude, not by the Mercator projection the library
        // uses.
        double scale = 256 * Math.pow(2, camera.zoom) / 360;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (!(child.getTag() instanceof Marker))
                continue;
            LatLng p = ((Marker) child.getTag()).getPosition();
            int x = view.getWidth() / 2 + (int) Math.round((p.longitude - camera.target.longitude) * scale);
            place(child, x, view.getHeight() / 2 - (int) Math.round((p.latitude - camera.target.latitude) * scale));
            if (info != null && child.getTag() == shown)
                place(info, x, child.getTop());
        }
    }

    private static void place(View v, int x, int bottom) {
        int left = x - v.getMeasuredWidth() / 2;
        v.layout(left, bottom - v.getMeasuredHeight(), left + v.getMeasuredWidth(), bottom);
    }

    private void hideInfoWindow() {
        if (info != null)
            view.removeView(info);
        info = null;
        shown = null;
    }
}
