/*
 * Opens StreetViewActivity with latitude and longitude given as strings. It checks that the
 * panorama in its street-view fragment ends up at exactly that point.
 */
package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: StreetViewActivity shows the street view at its "latitude"/"longitude" string extras. */
public class StreetViewActivityTest extends AppTest {

    @Test
    public void showsTheStreetViewAtTheGivenPoint() {
        Intent intent = new Intent(app, StreetViewActivity.class)
                .putExtra("latitude", "-23.5874").putExtra("longitude", "-46.6576");
        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        // The panorama-ready callback is posted to the main looper. Idling runs it, so the
        // activity can set the position before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        // LatLng.equals compares doubles exactly through Double.compare. The parsed strings must
        // therefore give the very same values as these literals.
        assertEquals(new LatLng(-23.5874, -46.6576), fragment.getPanorama().getLocation().position);
    }
}
