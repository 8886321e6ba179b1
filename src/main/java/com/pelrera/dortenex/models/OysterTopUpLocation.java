/*
 * Holds one location's id, name, address, zip code and coordinates as plain public fields, with no
 * behaviour.
 */
package com.pelrera.dortenex.models;

/**
 * A shop selling Oyster top-ups.
 */
public class OysterTopUpLocation {
    public String id;
    public String name;
    public String address;
    public String zip_code;
    public double lat;
    public double lng;

    public OysterTopUpLocation() {
    }
}
