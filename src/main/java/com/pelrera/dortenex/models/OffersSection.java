package com.pelrera.dortenex.models;

/**
 * Whether to show the offers section and the time of the latest offer.
 */
public class OffersSection {
    public int show_offers_section;
    public long last_offer;

    public OffersSection() {
    }
}
