// Stand-in for Google Play services (not served; none runs without the Google Play services app).
package com.google.android.gms.maps.model;

import android.widget.ImageView;

// Made by GoogleMap.addMarker, which shows it as the given view inside the MapView.
public abstract class Marker {
    private final String id, title, snippet;
    private final LatLng position;

    protected Marker(String id, MarkerOptions options, ImageView view) {
        this.id = id;
        title = options.title;
        snippet = options.snippet;
        position = options.position;
        if (options.icon != null)
            view.setImageResource(options.icon.resourceId);
        view.setTag(this);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Abstract here; the real Marker implements these itself.
     */
    public abstract void showInfoWindow();

    public abstract void remove();
}
