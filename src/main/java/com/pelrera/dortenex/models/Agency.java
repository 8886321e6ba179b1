package com.pelrera.dortenex.models;

/**
 * One data source of a region. The region JSON writes its id as "a", its name as "an" and its
 * feed type as "src".
 */
public class Agency {
    public String a;
    public String an;
    public String r;
    public String src;
    public String help_url;
    public String s_help_url;
    public String su_url;

    public Agency() {
    }

    /**
     * The name, as the agency pickers list it.
     */
    public String toString() {
        return an;
    }
}
