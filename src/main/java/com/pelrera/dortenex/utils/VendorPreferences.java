package com.pelrera.dortenex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pelrera.dortenex.models.VendorDetails;

import json.JsonMapper;

/**
 * The ad purposes the user chose and the consent string built from them, kept in the default
 * preferences.
 */
public class VendorPreferences {

    private static final String KEY_VENDOR_DETAILS = "vendor_details";
    private static final String KEY_CONSENT_STRING = "consent_string";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The saved details, or null when nothing was saved yet. */
    public static VendorDetails getVendorDetails(Context context) {
        String json = prefs(context).getString(KEY_VENDOR_DETAILS, null);
        return json == null ? null : new JsonMapper().fromJson(json, VendorDetails.class);
    }

    public static void saveVendorDetails(Context context, VendorDetails vendorDetails) {
        prefs(context).edit().putString(KEY_VENDOR_DETAILS, new JsonMapper().toJson(vendorDetails)).apply();
    }

    public static void saveConsentString(Context context, String consentString) {
        prefs(context).edit().putString(KEY_CONSENT_STRING, consentString).apply();
    }
}
