package com.pelrera.dortenex.models;

import org.json.JSONObject;

/**
 * The device details logged once per change; toString() is the form kept in preferences to
 * notice a change.
 */
public class DeviceLog {
    public String aid;
    public String aid_type;
    public boolean lim_aid_tracking;
    public String device_brand;
    public String device_model;
    public String device_type;
    public String device_language;
    public String os;
    public String p;

    public DeviceLog() {
    }

    /**
     * JSON of all fields; null if building it fails.
     */
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("aid", aid);
            json.put("aid_type", aid_type);
            json.put("lim_aid_tracking", lim_aid_tracking);
            json.put("device_brand", device_brand);
            json.put("device_model", device_model);
            json.put("device_type", device_type);
            json.put("device_language", device_language);
            json.put("os", os);
            json.put("p", p);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
