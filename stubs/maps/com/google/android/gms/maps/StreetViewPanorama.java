// Stand-in for Google Maps (the renderer lives in Google's services app, absent here): keeps the map's state so the app runs under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    private StreetViewPanoramaLocation location;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        location = position == null ? null : new StreetViewPanoramaLocation(position);
    }

    /** Null until a position is set, as when no panorama is shown. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
