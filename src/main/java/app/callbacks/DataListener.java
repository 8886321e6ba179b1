package app.callbacks;

import com.pelrera.dortenex.models.LocationInfo;

/** A stop was added to or removed from the favourites; the host updates. */
public interface DataListener {
    void onFavouriteChanged(LocationInfo location, boolean isFavourite);
}
