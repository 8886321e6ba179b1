package com.pelrera.dortenex.models;

/**
 * Holder of the ad placement types that the saved ad settings are keyed by.
 */
public class WFData {

    public enum WFDataType {
        MPU_BANNER
    }
}
