// Stand-in for the Honor ROM's framework class com.hihonor.android.os.Build (no Honor ROM here: MAGIC_SDK_INT is 0).
package com.hihonor.android.os;

public class Build {
    public static class VERSION {
        public static final int MAGIC_SDK_INT = 0;
    }
}
