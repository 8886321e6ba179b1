package com.pelrera.dortenex.models;

/**
 * One ad provider entry of the saved ad settings: ad unit id, banner type code and the
 * targeting key-values as a JSON object string.
 */
public class AdProviderDetails {
    public String adu;
    public int bn;
    public String kv;

    public AdProviderDetails() {
    }
}
