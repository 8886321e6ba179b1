package com.pelrera.dortenex.models;

/**
 * One run (direction) of a bus route: its name, direction, first and last stop.
 */
public class Run {
    public String n;
    public String dir;
    public String destn;
    public String startn;
    public boolean isSelected;

    public Run() {
    }

    /**
     * The run's name, or "start - destination" when it has none.
     */
    public String getName() {
        if (n != null && n.length() > 0) {
            return n;
        }
        return (startn == null ? "" : startn) + " - " + (destn == null ? "" : destn);
    }
}
