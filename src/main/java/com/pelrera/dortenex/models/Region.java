package com.pelrera.dortenex.models;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A region the app covers, as the region JSON gives it: name "r", bounds (maxlt, maxlg, minlt,
 * minlg) and its data sources "a".
 */
public class Region {
    public String r;
    public String displayName;
    public double maxlt;
    public double maxlg;
    public double minlt;
    public double minlg;
    public ArrayList<Agency> a = new ArrayList<>();

    public Region() {
    }

    /**
     * The agency ids joined by commas, as the search urls take them.
     */
    public String getAgencies() {
        StringBuilder builder = new StringBuilder();
        for (Agency agency : a) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(agency.a);
        }
        return builder.toString();
    }

    public ArrayList<Agency> getAgenciesWithHelpURL() {
        ArrayList<Agency> list = new ArrayList<>();
        for (Agency agency : a) {
            if (!TextUtils.isEmpty(agency.help_url)) {
                list.add(agency);
            }
        }
        return list;
    }

    public ArrayList<Agency> getAgenciesWithStaffHelpURL() {
        ArrayList<Agency> list = new ArrayList<>();
        for (Agency agency : a) {
            if (!TextUtils.isEmpty(agency.s_help_url)) {
                list.add(agency);
            }
        }
        return list;
    }
}
