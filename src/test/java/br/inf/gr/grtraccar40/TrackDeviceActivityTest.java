/*
 * Drives TrackDeviceActivity under Robolectric for one device id. Each test opens the activity and
 * adds positions through server. It lets the activity's polling run by idling the main looper. It
 * then reads the views and the markers and polylines on the fragment's map. open builds the
 * activity and takes the map straight from the map fragment. track also waits for the first
 * marker. The After method walks the controller down to destroy, so every test must call open or
 * track first.
 */
package br.inf.gr.grtraccar40;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 8: TrackDeviceActivity polling one device from the server stand-in every 10 s. */
public class TrackDeviceActivityTest extends AppTest {

    private ActivityController<TrackDeviceActivity> controller;
    private TrackDeviceActivity activity;
    /**
     * The same map object the fragment later hands to onMapReady, so it shows whatever the
     * activity draws.
     */
    private GoogleMap map;

    /**
     * Returns only once the first poll's answer has put the device's marker on the map.
     */
    private void track(String deviceId) throws Exception {
        open(deviceId);
        waitFor(() -> map.getMarkers().size() == 1);
    }

    private void open(String deviceId) {
        controller = Robolectric.buildActivity(TrackDeviceActivity.class,
                new Intent(app, TrackDeviceActivity.class).putExtra("deviceId", deviceId)).setup();
        activity = controller.get();
        // Read before the map is ready; later reads still see the activity's drawing because the
        // fragment keeps this one map.
        map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView1)).getMap();
    }

    @After
    public void stopTracking() {
        // Needs controller, set by open.
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper while the activity's timer runs, until the condition holds or the time is up. */
    private static boolean during(long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, not looper time, so the loop waits on polling that is
        // measured in real time.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs whatever work has been posted to the main thread, so results delivered there
            // reach the views and the map.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more second of looper time runs work posted with a short delay. The condition is
        // then read again, so the result counts that last idle even when the loop ended on
        // timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return condition.getAsBoolean();
    }

    @Test
    public void tracksTheDeviceWithStatusIconsAndPhoto() throws Exception {
        track("2");
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(-23.5874, -46.6576), marker.getPosition());
        assertEquals("Carro Ana", text(R.id.device_name));
        // The status text is the failure message. Only its start is compared, so whatever follows
        // "4hr 50min " is not checked.
        assertTrue(text(R.id.status), text(R.id.status).startsWith(activity.getString(R.string.offline) + " 4hr 50min "));
        assertEquals("Avenida Pedro Álvares Cabral - Ibirapuera, São Paulo", text(R.id.address));
        assertEquals("0.0 Km/h", text(R.id.speedTxt));
        assertEquals("76%", text(R.id.txtBatteryPercent));
        assertEquals(R.drawable.ic_ignition_off,
                shadowOf(((ImageView) activity.findViewById(R.id.imgIgnitionStatus)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_bloqueado,
                shadowOf(activity.findViewById(R.id.device_info).getBackground()).getCreatedFromResId());
        ImageView photo = activity.findViewById(R.id.device_photo);
        // The downloaded photo is recognised by its bitmap width of 32 pixels.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 32);
    }

    @Test
    public void aPollAtTheSamePointShowsChargingWithNoNewTrailNorPhotoDownload() throws Exception {
        track("2");
        ImageView photo = activity.findViewById(R.id.device_photo);
        // The loaded photo Drawable is captured only after it loads and settles. assertSame can
        // then show that the second poll did not replace it.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        settle();
        Drawable shown = photo.getDrawable();
        server.addPosition(2, -23.5874, -46.6576, 0, 0, Map.of("batteryLevel", 50, "charge", true));
        // 12000 ms covers one 10 s polling interval plus margin; the wait ends as soon as "50%"
        // appears.
        assertTrue(during(12000, () -> "50%".equals(text(R.id.txtBatteryPercent))));
        settle();
        assertEquals(R.drawable.ic_battery_charging_full_24,
                shadowOf(((ImageView) activity.findViewById(R.id.imgBatteryStatus)).getDrawable()).getCreatedFromResId());
        // Still one polyline: a fix at the same point adds no new trail.
        assertEquals(1, map.getPolylines().size());
        assertSame(shown, photo.getDrawable());
    }

    @Test
    public void aSlowMapDrawsTheDeviceOnTheNextPollAndShareAndDirectionsWaitForIt() throws Exception {
        // The stub fragment posts onMapReady 2000 ms after its view is created, so the map is not
        // ready right after opening.
        SupportMapFragment.readyDelayMillis = 2000;
        open("1");
        settle();
        activity.findViewById(R.id.share).performClick();
        activity.findViewById(R.id.direction).performClick();
        // Share and directions clicked before the map is ready start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Two seconds of looper time fire the delayed ready callback. The marker is only expected
        // after a later poll, hence the 12 s wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(during(12000, () -> map.getMarkers().size() == 1));
    }

    @Test
    public void pollDrawsTheTrailAndMovesTheMarkerUntilPaused() throws Exception {
        track("1");
        // fix is the position the server already holds for device 1; next is the one the test
        // adds.
        LatLng fix = new LatLng(-23.416894, -46.202275), next = new LatLng(-23.41, -46.19);
        assertTrue(text(R.id.status), text(R.id.status).startsWith(activity.getString(R.string.static_txt) + " 10min "));
        server.addPosition(1, next.latitude, next.longitude, 20, 45, null);
        assertTrue(during(12000, () -> next.equals(map.getMarkers().get(0).getPosition())));
        // The last polyline is the trail and must hold exactly the old and the new point, in that
        // order.
        assertEquals(Arrays.asList(fix, next), map.getPolylines().get(map.getPolylines().size() - 1).getPoints());
        assertEquals(activity.getString(R.string.moving) + " 37.0 km/h", text(R.id.status));
        // The marker is moved, not added a second time.
        assertEquals(1, map.getMarkers().size());

        controller.pause();
        server.addPosition(1, -23.40, -46.18, 20, 45, null);
        // 11 s is longer than one poll interval. during returns false only if the marker never
        // left next, which shows that pausing stopped polling.
        assertFalse(during(11000, () -> !next.equals(map.getMarkers().get(0).getPosition())));
    }

    @Test
    public void pollingStartsAgainOnResume() throws Exception {
        track("1");
        controller.pause();
        LatLng next = new LatLng(-23.41, -46.19);
        server.addPosition(1, next.latitude, next.longitude, 20, 45, null);
        controller.resume();
        // 5 s is shorter than the 10 s interval, so a poll must run soon after resume, not only
        // after a full interval.
        assertTrue(during(5000, () -> next.equals(map.getMarkers().get(0).getPosition())));
    }

    @Test
    public void buttonsStartStreetViewShareDirectionsCommandReportAndSwitchLayers() throws Exception {
        track("1");
        activity.findViewById(R.id.street_view).performClick();
        Intent street = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // Coordinates reach StreetViewActivity as string extras, the form StreetViewActivityTest
        // passes in.
        assertEquals("-23.416894", street.getStringExtra("latitude"));

        activity.findViewById(R.id.share).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT. Its text holds two lines of
        // device data and then a maps search link with latitude,longitude.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Caminhão 01\nJoão\nhttps://www.google.com/maps/search/?api=1&query=-23.416894,-46.202275",
                share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.direction).performClick();
        assertEquals("-23.416894,-46.202275",
                shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("destination"));

        activity.findViewById(R.id.device_info).performClick();
        activity.findViewById(R.id.device_routes).performClick();
        // Executes the framework FragmentManager's pending transactions so the fragments added by
        // the clicks can be found by tag.
        activity.getFragmentManager().executePendingTransactions();
        // Both fragments receive the device id as a string under the key "deviceID".
        assertEquals("1", activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag").getArguments().getString("deviceID"));
        assertEquals("1", activity.getFragmentManager().findFragmentByTag("Report_Configure").getArguments().getString("deviceID"));

        activity.findViewById(R.id.map_layer).performClick();
        activity.findViewById(R.id.layer_traffic).performClick();
        // After the traffic layer is chosen, the map reads hybrid with traffic enabled.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
    }
}
