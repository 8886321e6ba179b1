// Stand-in for the Huawei PPS kit's reduce-disturb rule set bean (beans.metadata.ReduceDisturbRule).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

import java.util.List;

public class ReduceDisturbRule {
    private List<Rule> rules;

    public List<Rule> k() { return rules; }
}
