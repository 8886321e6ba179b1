package app.ads.core;

public interface DeviceAdapter {
    /** Whether the device is on a network other than Wi-Fi. */
    boolean isNonWifi();
}
