package app.ads.core;

import android.content.Context;

/** The head of a rule chain: disturbed when one of its rules says so. */
public class AdRuleChain extends AdRule {
    public AdRuleChain(Context context) {
    }

    @Override
    public boolean isDisturbed(String pkg) {
        return checkNext(pkg);
    }
}
