package app.ads.msgnotify;

import android.content.Intent;

/** Receives the messages sent to a package under a message name. */
public interface IntentListener {
    void onMessage(String name, Intent extra);
}
