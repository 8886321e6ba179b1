package com.pelrera.dortenex.models;

/**
 * One property of a cycle dock, e.g. key "NbBikes" with its count as value.
 */
public class SantanderProperties {
    public String category;
    public String key;
    public String sourceSystemKey;
    public String value;
    public String modified;

    public SantanderProperties() {
    }
}
