package com.pelrera.dortenex.models;

/**
 * Display name, colour and icon of a line or mode.
 */
public class TubeData {
    public String mode;
    public String colorStr;
    public int colorResourceId;
    public int imgResourceId;

    public TubeData() {
    }
}
