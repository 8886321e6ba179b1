package com.pelrera.dortenex.models;

/**
 * A vehicle's position, as the vehicle JSON gives it.
 */
public class VehicleLocation {
    public String id;
    public double lat;
    public double lon;

    public VehicleLocation() {
    }
}
