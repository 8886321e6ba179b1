package app.listeners;

import com.pelrera.dortenex.models.LocationInfo;

/** A stop was added to or removed from the favourites; the host updates. */
public interface NearbyActionListener {
    void onNearbyRequested(LocationInfo location, boolean isFavourite);
}
