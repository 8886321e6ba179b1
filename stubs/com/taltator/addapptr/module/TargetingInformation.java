// Stand-in for the AATKit mediation SDK's targeting information (keyword targeting).
package com.taltator.addapptr.module;

import java.util.ArrayList;
import java.util.List;

public class TargetingInformation {
    private final List<String> keywords = new ArrayList<>();

    public boolean hasKeywordTargeting() {
        return !keywords.isEmpty();
    }

    public String getValuesAsString(String separator) {
        return String.join(separator, keywords);
    }
}
