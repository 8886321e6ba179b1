package com.pelrera.dortenex.models;

/**
 * A journey-planner preference choice: label, icon, the value sent to the planner, selected.
 */
public class TransportBy {
    public String transportMode;
    public int transportModeIcon;
    public String value;
    public boolean isSelected;

    public TransportBy(String transportMode, int transportModeIcon, String value, boolean isSelected) {
        this.transportMode = transportMode;
        this.transportModeIcon = transportModeIcon;
        this.value = value;
        this.isSelected = isSelected;
    }
}
