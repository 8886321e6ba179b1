package com.pelrera.dortenex.models;

/**
 * A stop shown on a line map: a bus stop, a tube or a rail station, as type tells.
 */
public class Stop {
    public Stop.Type type = Stop.Type.NONE;
    public BusStop details;
    public LocationInfo locationInfo;
    public TubeLine tubeLine;
    public RailStop railStop;

    public Stop() {
    }

    public enum Type {
        BUS, TUBE, RAIL, NONE
    }
}
