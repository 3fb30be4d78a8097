// Stand-in for Google Maps (the renderer lives in Google's services app, absent here): keeps the map's state so the app runs under Robolectric.
package com.google.android.gms.maps;

public class SupportMapFragment extends ViewReadyFragment<OnMapReadyCallback> {
    /** For tests: a map that becomes ready this many ms after its view, as a slow renderer start does. */
    public static long readyDelayMillis;
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        whenViewReady(callback);
    }

    @Override
    long readyDelay() {
        return readyDelayMillis;
    }

    @Override
    void report(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /** Read-back for tests: this fragment's map. */
    public GoogleMap getMap() {
        return map;
    }
}
