/*
 * Receives the list of string keys once they have loaded.
 */
package ad.callback;

import java.util.List;

public interface KeysLoadListener {
    void onKeysLoaded(List<String> keys);
}
