// Stand-in for Google Maps (the renderer lives in Google's services app, absent here): keeps the map's state so the app runs under Robolectric.
package com.google.android.gms.maps;

public class SupportStreetViewPanoramaFragment extends ViewReadyFragment<OnStreetViewPanoramaReadyCallback> {
    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        whenViewReady(callback);
    }

    @Override
    void report(OnStreetViewPanoramaReadyCallback callback) {
        callback.onStreetViewPanoramaReady(panorama);
    }

    /** Read-back for tests: this fragment's panorama. */
    public StreetViewPanorama getPanorama() {
        return panorama;
    }
}
