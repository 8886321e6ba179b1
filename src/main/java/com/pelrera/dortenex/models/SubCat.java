package com.pelrera.dortenex.models;

/**
 * A sub-category choice of a report option.
 */
public class SubCat {
    public String txt;
    public boolean isSelected;

    public SubCat() {
    }
}
