/*
 * Fixed latitude and longitude pair, both final, used by YWMap and PanoramaFragment to place
 * things.
 */
package com.yw.model;

/**
 * A position in degrees.
 */
public class YWLatLng {

    public final double latitude;

    public final double longitude;

    public YWLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
