// Stand-in for the Google Maps SDK's CameraUpdate: computes a map's next camera from its current one and its size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
