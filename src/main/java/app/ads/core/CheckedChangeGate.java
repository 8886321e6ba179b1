/*
 * Wraps a checked-change listener and forwards changes to it only after setClickable(true); until
 * then each change is logged and dropped.
 */
package app.ads.core;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

/**
 * Listener that only forwards state changes while it is set clickable.
 */
public class CheckedChangeGate implements CompoundButton.OnCheckedChangeListener {

    private OnCheckedChangeListener listener;

    /**
     * Starts false, so every change is ignored until setClickable(true) is called.
     */
    private boolean clickable = false;

    public CheckedChangeGate(OnCheckedChangeListener checkedChangeListener) {
        listener = checkedChangeListener;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!clickable) {
            AppLog.info("OAIDOnCheckedChangeListener", "not click able");
            return;
        }
        // If the wrapped listener is null, this call throws once the gate is open.
        listener.onCheckedChanged(buttonView, isChecked);
    }
}
