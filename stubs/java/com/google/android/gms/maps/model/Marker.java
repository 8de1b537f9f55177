// Stand-in for Google Play services' Marker (a marker placed on the map); nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private String title;
    private String snippet;
    private LatLng position;
    private Object tag;
    private boolean draggable;

    public Marker(MarkerOptions options) {
        this.title = options.title;
        this.snippet = options.snippet;
        this.position = options.position;
        this.draggable = options.draggable;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        // No map is drawn here, so there is no info window to show.
    }
}
