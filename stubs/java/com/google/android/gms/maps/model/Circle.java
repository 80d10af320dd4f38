// Stand-in for Google Maps' Circle: a circle drawn on a GoogleMap.
package com.google.android.gms.maps.model;

/**
 * Keeps its options' centre and radius fixed after creation; Google Maps' Circle lets both change.
 */
public final class Circle {

    private final LatLng center;
    private final double radius;
    private int strokeColor = 0xff000000;
    private int fillColor;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }
}
