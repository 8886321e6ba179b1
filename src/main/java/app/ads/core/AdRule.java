package app.ads.core;

/** A rule of a chain: a caller is disturbed when this rule or one after it says so. */
public abstract class AdRule {
    private AdRule next;

    public abstract boolean isDisturbed(String pkg);

    /** Adds a rule at the end of the chain. */
    public void addRule(AdRule rule) {
        if (next == null) {
            next = rule;
        } else {
            next.addRule(rule);
        }
    }

    protected boolean checkNext(String pkg) {
        return next != null && next.isDisturbed(pkg);
    }
}
