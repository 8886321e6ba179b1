package com.pelrera.dortenex.models;

/**
 * One offer of the offers section, as the offers JSON gives it.
 */
public class Offer {
    public String title;
    public String img;
    public String vendor_img;

    public Offer() {
    }
}
