// Stand-in for Google Play services' MarkerOptions (the settings a map marker is made from).
package com.google.android.gms.maps.model;

/**
 * Has no getters, unlike Play services' MarkerOptions.
 */
public final class MarkerOptions {
    String title;
    String snippet;
    LatLng position;
    boolean draggable;

    public MarkerOptions() {
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
