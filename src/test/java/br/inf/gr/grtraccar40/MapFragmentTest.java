/*
 * Drives the Map tab of MainActivity against the test server. Devices appear as markers tagged
 * with their ids, and tapping one fills a bottom sheet with its status, battery, ignition and
 * photo. Live positions push updates to the marker, the status and a trail. The tests also cover
 * saved map settings, socket loss with retry, push-token upload and the device action buttons.
 * openMap must run first, because it sets the activity, fragment and map fields that every helper
 * reads.
 */
package br.inf.gr.grtraccar40;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.grtraccar40.Fragment.DevicesFragment;
import br.inf.gr.grtraccar40.Fragment.MapFragment;
import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 7: the Map tab of MainActivity on the map and server stand-ins. */
public class MapFragmentTest extends ScreensTest {

    private MainActivity activity;
    private MapFragment fragment;
    private GoogleMap map;

    /** Opens the Map tab of MainActivity, which the app starts once signed in. */
    private void openMap() throws Exception {
        activity = openMain();
        activity.findViewById(R.id.action_mapa).performClick();
        // The fragment is added under the tag "FRAGMENT_B" asynchronously, so the test waits for
        // it before casting.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_B") != null);
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_B");
        map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Three markers, one for each device on the server, show that the device list has loaded.
        waitFor(() -> map.getMarkers().size() == 3);
    }

    private Marker marker(long deviceId) {
        // Tags hold Long ids, so the int argument is boxed as Long. An Integer would never equal
        // the tag.
        for (Marker m : map.getMarkers()) if (Long.valueOf(deviceId).equals(m.getTag())) return m;
        throw new AssertionError("no marker for device " + deviceId);
    }

    /** Which drawable the marker's status icon was made from. */
    private String icon(long deviceId) {
        // The bitmap's shadow description records the drawable it was created from, which
        // identifies the icon.
        return shadowOf(marker(deviceId).getIcon().getBitmap()).getDescription();
    }

    private void tap(long deviceId) {
        map.clickMarker(marker(deviceId));
        // Two idle seconds let the camera move and the bottom sheet settle before the sheet is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private int nameColour() {
        // The name's background colour encodes the status: red for offline, yellow for unknown or
        // static, green for moving.
        return ((ColorDrawable) view(R.id.device_name).getBackground()).getColor();
    }

    private int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private BottomSheetBehavior<View> sheet() {
        return BottomSheetBehavior.from(view(R.id.bottom_sheet));
    }

    @Test
    public void mapTabShowsDevicesAndTheTappedOne() throws Exception {
        openMap();
        // The Map tab asks for fine location permission when it opens.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(new LatLng(-23.416894, -46.202275), marker(1).getPosition());
        assertEquals("Carro Ana", marker(2).getTitle());
        assertTrue(icon(1).contains("drawable/marker_car_online"));
        assertTrue(icon(2).contains("drawable/marker_car_offline"));
        assertTrue(icon(3).contains("drawable/marker_default_static"));

        tap(1);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().getState());
        assertEquals("Caminhão 01", text(R.id.device_name));
        assertEquals("Avenida Guarulhos, 500 - Guarulhos", text(R.id.address));
        assertEquals("0.0 Km/h", text(R.id.speedTxt));
        assertEquals(new LatLng(-23.416894, -46.202275), map.getCameraPosition().target);

        // A tap on an empty part of the map hides the sheet.
        map.clickMap(new LatLng(0, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet().getState());

        view(R.id.reset_map).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());
        assertEquals(-23.5085, map.getCameraPosition().target.latitude, 0.001);
    }

    @Test
    public void serverHiddenAttributesAreSavedAsUiHide() throws Exception {
        openMap();
        // The server's hidden-attribute list is written to APP_PREF as "ui_hide" asynchronously.
        waitFor(() -> app.getSharedPreferences("APP_PREF", 0).getString("ui_hide", null) != null);
        assertEquals("hours,motion", app.getSharedPreferences("APP_PREF", 0).getString("ui_hide", null));
    }

    @Test
    public void markerTapShowsStatusByStatusAndSpeedWithIconsAndPhoto() throws Exception {
        openMap();
        ImageView photo = (ImageView) view(R.id.device_photo);
        // Two rounds switch between devices 2 and 3, so each tap has to replace the photo and
        // colours left by the previous device.
        for (int vez = 0; vez < 2; vez++) {
            tap(2);
            assertTrue(text(R.id.status), text(R.id.status).startsWith(activity.getString(R.string.offline) + " 4hr 50min "));
            assertEquals(activity.getColor(R.color.red), nameColour());
            waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 32);
            tap(3);
            assertEquals(R.mipmap.ic_launcher, resId(photo.getDrawable()));
        }
        // The loop ends on device 3: unknown status in yellow, no address, ignition hidden and a
        // 0% battery.
        assertTrue(text(R.id.status), text(R.id.status).startsWith(activity.getString(R.string.unknown) + " 4hr 40min "));
        assertEquals(activity.getColor(R.color.yellow), nameColour());
        assertEquals(View.GONE, view(R.id.address).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.imgIgnitionStatus).getVisibility());
        assertEquals("0%", text(R.id.txtBatteryPercent));

        tap(2);
        assertEquals("76%", text(R.id.txtBatteryPercent));
        assertEquals(R.drawable.ic_ignition_off, resId(((ImageView) view(R.id.imgIgnitionStatus)).getDrawable()));
        // A blocked device gets the ic_bloqueado background on its info button.
        assertEquals(R.drawable.ic_bloqueado, resId(view(R.id.device_info).getBackground()));

        tap(1);
        assertTrue(text(R.id.status), text(R.id.status).startsWith(activity.getString(R.string.static_txt) + " 10min "));
        assertEquals(activity.getColor(R.color.yellow), nameColour());
        server.addPosition(1, -23.40, -46.19, 20, 90, null);
        waitFor(() -> text(R.id.status).startsWith(activity.getString(R.string.moving)));
        // Speeds are shown as the sent value times 1.852, knots to km/h. 20 gives 37.04, shown as
        // 37.0, and 30 gives 55.56, shown as 55.6.
        assertEquals(activity.getString(R.string.moving) + " 37.0 km/h", text(R.id.status));
        assertEquals(activity.getColor(R.color.green), nameColour());
    }

    @Test
    public void batteryIconShowsACharge() throws Exception {
        openMap();
        tap(2);
        ImageView battery = (ImageView) view(R.id.imgBatteryStatus);
        assertEquals(R.drawable.ic_battery_charge, resId(battery.getDrawable()));
        // A position with charge true switches the battery icon to the charging drawable and the
        // text to its level.
        server.addPosition(2, -23.58, -46.65, 0, 0, Map.of("batteryLevel", 50, "charge", true));
        waitFor(() -> "50%".equals(text(R.id.txtBatteryPercent)));
        assertEquals(R.drawable.ic_battery_charging_full_24, resId(battery.getDrawable()));
    }

    @Test
    public void trailGrowsForTheSelectedDeviceOnly() throws Exception {
        openMap();
        tap(1);
        LatLng a = new LatLng(-23.41, -46.19), b = new LatLng(-23.40, -46.18);
        server.addPosition(1, a.latitude, a.longitude, 10, 45, null);
        // The first new position of the selected device adds one polyline.
        waitFor(() -> map.getPolylines().size() == 1);
        // Device 2's position, sent between the two positions of device 1, must not add a line,
        // because only the selected device leaves a trail.
        server.addPosition(2, -23.58, -46.65, 5, 0, null);
        server.addPosition(1, b.latitude, b.longitude, 30, 45, null);
        waitFor(() -> map.getPolylines().size() == 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Polyline> lines = map.getPolylines();
        assertEquals(Arrays.asList(a, b), lines.get(1).getPoints());
        assertEquals(b, marker(1).getPosition());
        assertEquals("55.6 Km/h", text(R.id.speedTxt));
        // A repeat of the same point adds no line but still updates the speed.
        server.addPosition(1, b.latitude, b.longitude, 20, 45, null);
        waitFor(() -> "37.0 Km/h".equals(text(R.id.speedTxt)));
        assertEquals(2, map.getPolylines().size());

        map.clickMap(new LatLng(0, 0));
        // Deselecting the device by tapping the map removes all trail lines.
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void mapTypeAndTrafficAreSavedAndReappliedOnTheNextMap() throws Exception {
        openMap();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertFalse(map.isTrafficEnabled());
        view(R.id.map_layer).performClick();
        view(R.id.layer_traffic).performClick();
        // On this screen one press of the layer button moves the map from normal to hybrid, and
        // the traffic toggle turns traffic on.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        ConfigModel saved = new ConfigRepository(app).GetConfig("configuracoes");
        assertEquals("mapa_hybrid", saved.getRa_complemento());
        assertEquals("traffic_on", saved.getRa_configuracao());

        // A second openMap builds a new activity, which reads the saved "mapa_hybrid" and
        // "traffic_on" and also checks the traffic toggle.
        openMap();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        assertTrue(((ToggleButton) view(R.id.layer_traffic)).isChecked());
    }

    @Test
    public void closedSocketShowsRetryDialogAndRetryReconnects() throws Exception {
        openMap();
        // Closing the server's sockets makes the tab show a connection-lost dialog.
        server.closeSockets();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.internet_connection_lost), message(dialog));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        server.addPosition(3, -23.61, -46.70, 0, 180, null);
        // Marker 3 rotating to the new course of 180 proves that Retry opened a new live
        // connection.
        waitFor(() -> marker(3).getRotation() == 180f);
    }

    @Test
    public void leavingTheMapRaisesNoRetryDialogAndLaterPositionsNoError() throws Exception {
        openMap();
        tab(activity, R.id.action_notifications);
        tab(activity, R.id.action_configurar);
        // Three Back presses return through Configurações and Notificações to Map and then to the
        // Devices tab, "FRAGMENT_A".
        for (int back = 0; back < 3; back++) {
            activity.onBackPressed();
            settle();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_A").isVisible());
        // A position that arrives after the map is no longer shown must not raise a retry dialog
        // or fail.
        server.addPosition(1, -23.40, -46.19, 20, 90, null);
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
        }
    }

    @Test
    public void pushTokenIsAddedOnceToTheUsersTokens() throws Exception {
        // A token stored before the map opens is uploaded into the user's notificationTokens
        // attribute.
        app.getSharedPreferences("APP_PREF", 0).edit().putString("token", "tok-1").apply();
        openMap();
        waitFor(() -> "tok-1".equals(server.user(1).path("attributes").path("notificationTokens").asText()));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A token broadcast is appended comma-separated, and sending tok-1 again leaves the list
        // unchanged, so no token is stored twice.
        broadcasts.sendBroadcast(new Intent(DevicesFragment.EVENT_TOKEN).putExtra(DevicesFragment.KEY_TOKEN, "tok-2"));
        waitFor(() -> "tok-1,tok-2".equals(server.user(1).path("attributes").path("notificationTokens").asText()));
        broadcasts.sendBroadcast(new Intent(DevicesFragment.EVENT_TOKEN).putExtra(DevicesFragment.KEY_TOKEN, "tok-1"));
        settle();
        assertEquals("tok-1,tok-2", server.user(1).path("attributes").path("notificationTokens").asText());
    }

    @Test
    public void deviceButtonsStartStreetViewShareDirectionsCommandAndReport() throws Exception {
        openMap();
        view(R.id.street_view).performClick();
        // Street View with no device selected only asks the user to pick one.
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.please_select_device), message(select));
        select.dismiss();

        tap(1);
        view(R.id.street_view).performClick();
        Intent street = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // The coordinates are passed as strings with the marker's full precision.
        assertEquals("-23.416894", street.getStringExtra("latitude"));
        assertEquals("-46.202275", street.getStringExtra("longitude"));

        view(R.id.share).performClick();
        // Share starts a chooser, and the shared text sits in the intent wrapped as EXTRA_INTENT.
        // The text has the device name, a second line and a Maps search link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Caminhão 01\nJoão\nhttps://www.google.com/maps/search/?api=1&query=-23.416894,-46.202275",
                share.getStringExtra(Intent.EXTRA_TEXT));

        view(R.id.direction).performClick();
        Intent direction = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, direction.getAction());
        assertEquals("-23.416894,-46.202275", direction.getData().getQueryParameter("destination"));

        view(R.id.device_info).performClick();
        view(R.id.device_routes).performClick();
        // The command and report dialogs go through the platform fragment manager, and pending
        // transactions are run so they can be found by tag.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals("1", activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag").getArguments().getString("deviceID"));
        assertEquals("1", activity.getFragmentManager().findFragmentByTag("Report_Configure").getArguments().getString("deviceID"));
    }
}
