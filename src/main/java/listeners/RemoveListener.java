package listeners;

import com.pelrera.dortenex.models.MyAddress;

/** A saved address was removed from the list. Each screen implements one of the names. */
public interface RemoveListener {

    default void onAddressRemoved(int position, MyAddress address) {
        onRemove(position, address);
    }

    default void onRemove(int position, MyAddress address) {
        onPlaceRemove(position, address);
    }

    default void onPlaceRemove(int position, MyAddress address) {
    }
}
