/*
 * Shows a Google map fragment whose view is wrapped in a TouchableFrameLayout, making that
 * container the fragment's root while getView still hands back the inner map view.
 */
package com.pelrera.dortenex.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchableMapFragment extends SupportMapFragment {

    private View mapView;
    private TouchableFrameLayout touchableContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, parent, savedInstanceState);
        touchableContainer = new TouchableFrameLayout(requireContext());
        touchableContainer.addView(mapView);
        return touchableContainer;
    }

    /**
     * Returns the map view the superclass created, not the wrapping container that onCreateView
     * returned.
     */
    @Override
    public View getView() {
        return mapView;
    }
}
