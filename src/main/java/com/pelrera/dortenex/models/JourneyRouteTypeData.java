package com.pelrera.dortenex.models;

/**
 * Colour, icons and name that show a journey leg's mode.
 */
public class JourneyRouteTypeData {
    public int route_color;
    public int route_drawable;
    public int marker_drawable;
    public String route_name;

    public JourneyRouteTypeData() {
    }
}
