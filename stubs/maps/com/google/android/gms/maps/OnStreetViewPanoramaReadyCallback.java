// Stand-in for Google Maps (the renderer lives in Google's services app, absent here): keeps the map's state so the app runs under Robolectric.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
