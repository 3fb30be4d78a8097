/*
 * Opens the panorama fragment from the layout and, once the panorama is ready, moves it to the
 * point in the intent.
 */
package br.inf.gr.grtraccar40;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows the street view at the "latitude" and "longitude" extras (strings).
 */
public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);
        // The fragment comes from activity_street_view. If the layout lacks the streetviewpanorama
        // id, the next line fails with a NullPointerException.
        SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        // The panorama is built in the background, and onStreetViewPanoramaReady is called with it
        // once it is ready.
        fragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Both extras must be number strings, such as "-23.41689". A missing extra throws a
        // NullPointerException and text that is not a number throws a NumberFormatException.
        panorama.setPosition(new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude"))));
    }
}
