/* Stand-in for Google Play services, which is not on these machines: only the members this app calls. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on the stand-in map: what it was given, readable back. */
public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private boolean visible = true;

    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
