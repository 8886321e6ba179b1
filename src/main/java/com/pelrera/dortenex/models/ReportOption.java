package com.pelrera.dortenex.models;

import com.pelrera.dortenex.R;

import java.util.ArrayList;

/**
 * A report-a-problem option; desc 1 means a comment is required.
 */
public class ReportOption {
    public String label;
    public int desc;
    public ArrayList<SubCat> subcat = new ArrayList<>();

    public ReportOption() {
    }

    public int getOptionImgResource() {
        return R.drawable.ic_communication;
    }
}
