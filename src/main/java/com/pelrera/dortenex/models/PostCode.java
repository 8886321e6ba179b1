package com.pelrera.dortenex.models;

/**
 * A postcode and its district and centre.
 */
public class PostCode {
    public int rowID;
    public String postcode;
    public String outcode;
    public String admin_district;
    public double latitude;
    public double longitude;

    public PostCode() {
    }
}
