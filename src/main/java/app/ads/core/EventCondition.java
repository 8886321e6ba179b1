/*
 * Base for conditions that can be chained to a parent: subclasses implement checkCondition, and
 * checkParentCondition defers to the parent, returning false when there is none.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.openalliance.ad.ppskit.db.bean.ContentRecord;

public abstract class EventCondition {

    private String tag = null;

    private EventCondition parent;
    protected Context context;
    protected ContentRecord contentRecord;
    protected boolean enabled;

    public EventCondition() {
    }

    public EventCondition(Context context, ContentRecord contentRecord) {
        this.context = context;
        this.contentRecord = contentRecord;
    }

    public void setParent(EventCondition parent) {
        this.parent = parent;
    }

    /**
     * @return true if condition matches
     */
    public abstract boolean checkCondition();

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean checkParentCondition() {
        if (parent != null) {
            return parent.checkCondition();
        } else {
            return false;
        }
    }

    /**
     * Falls back to the parent's tag only when this tag is null, recursing up the chain until a
     * tag is found or a parent is missing; an empty string still counts as a tag.
     */
    public String getTag() {
        String name = tag;
        if (name == null && parent != null) {
            name = parent.getTag();
        }
        return name;
    }
}
