/*
 * Tests the report period dialog, ReportRouteActivity's summary and device details, and the
 * DrawTripStatic, DrawTrip and StopPosition map screens, all against AppTest's sample server. The
 * trip and report helpers build the intents these screens read. Their period runs from three hours
 * ago to one minute from now and is formatted in UTC. The map screens are checked through the
 * fragment's map and the marker helper, which finds a marker by its title or its snippet text.
 * Speeds are expected in km/h, converted from knots at 1.852.
 */
package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import br.inf.gr.grtraccar40.Dialog.ReportConfigure;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11, 12, 14 and 15: the report period, the route report, the static trip and a stop on the map. */
public class ReportTest extends AppTest {

    /**
     * Formats an instant in UTC with a literal Z, the form used in the start and end extras; an
     * instant at 14:05:09 UTC prints ending in T14:05:09Z.
     */
    static final DateTimeFormatter API =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /** The last three hours: the sample device's route of today, not yesterday's. */
    private final String start = API.format(Instant.now().minus(3, ChronoUnit.HOURS));
    /**
     * One minute ahead, so positions reported up to the moment the test starts fall inside the
     * period.
     */
    private final String end = API.format(Instant.now().plus(1, ChronoUnit.MINUTES));

    /**
     * The trip screens read device_Id, name, startTimeMap and endTimeMap, which are different keys
     * from the report screen's deviceId, start and end.
     */
    private Intent trip(Class<?> screen) {
        return new Intent(app, screen).putExtra("device_Id", "1").putExtra("name", "Caminhão 01")
                .putExtra("startTimeMap", start).putExtra("endTimeMap", end);
    }

    private Intent report(String deviceId) {
        return new Intent(app, ReportRouteActivity.class).putExtra("deviceId", deviceId)
                .putExtra("start", start).putExtra("end", end);
    }

    /**
     * Every map screen here hosts its map in the fragment with id mapView1.
     */
    static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView1)).getMap();
    }

    /** The marker with this title, or whose snippet holds this text. */
    static Marker marker(GoogleMap map, String text) {
        // Markers are checked in map order and the first match is returned. The title must equal
        // the text, but the snippet need only contain it, and a null snippet is skipped. If
        // nothing matches, the result is null.
        for (Marker m : map.getMarkers()) {
            if (text.equals(m.getTitle()) || m.getSnippet() != null && m.getSnippet().contains(text)) return m;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void periodDialogOpensTheRouteReportForYesterday() {
        // A plain Activity is enough as host, because the dialog is shown through the framework
        // fragment manager.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReportConfigure dialog = new ReportConfigure();
        Bundle args = new Bundle();
        args.putString("deviceID", "1");
        dialog.setArguments(args);
        dialog.show(host.getFragmentManager(), "Report_Configure");
        host.getFragmentManager().executePendingTransactions();
        // Item 1 of the period list is yesterday.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportRouteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("deviceId"));
        LocalDate today = LocalDate.now();
        // Yesterday runs from midnight to midnight in the device's zone and is printed in UTC; at
        // UTC-3, local midnight prints as T03:00:00Z.
        assertEquals(API.format(today.minusDays(1).atStartOfDay(ZoneId.systemDefault())), next.getStringExtra("start"));
        assertEquals(API.format(today.atStartOfDay(ZoneId.systemDefault())), next.getStringExtra("end"));
    }

    @Test
    public void routeReportConvertsTheSummaryAndOpensTheTripScreens() throws Exception {
        ReportRouteActivity activity = Robolectric.buildActivity(ReportRouteActivity.class, report("1")).setup().get();
        // The summary and the device details fill in separately, so the test waits for a field
        // from each.
        waitFor(() -> text(activity, R.id.txtEngineHr).length() > 0 && text(activity, R.id.txtDirection).length() > 0);

        // Summary of positions 5-23: average 17 knots (truncated), maximum 41 knots, ~50.3 km, 85 min of ignition.
        assertEquals("31.48 Km/hr", text(activity, R.id.txtAvgSpeed));
        // Knots times 1.852: 17 gives 31.484 and 41 gives 75.932, each shown to two decimals. The
        // distance keeps whole kilometres, and 85 minutes splits into 1hr 25Min.
        assertEquals("75.93 Km/hr", text(activity, R.id.txtMaxSpeed));
        assertEquals("50 Km", text(activity, R.id.txtDistance));
        assertEquals("1hr 25Min", text(activity, R.id.txtEngineHr));
        assertEquals("Caminhão 01", text(activity, R.id.deviceName));
        assertEquals("Caminhão 01", activity.getTitle().toString());
        assertEquals("Rastreador A", text(activity, R.id.txtDeviceModel));
        assertEquals("Online", text(activity, R.id.txtDeviceStatus));
        assertEquals("SE", text(activity, R.id.txtDirection));
        assertEquals("181.31 km", text(activity, R.id.txtOdometer));
        assertEquals(8, ((TableLayout) activity.findViewById(R.id.deviceAttr)).getChildCount());

        View fullView = activity.findViewById(R.id.full_view);
        // With the animation switch off, full view opens DrawTripStatic and passes the report's
        // device and period under the trip keys.
        fullView.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawTripStatic.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("device_Id"));
        assertEquals("Caminhão 01", next.getStringExtra("name"));
        assertEquals(start, next.getStringExtra("startTimeMap"));
        assertEquals(end, next.getStringExtra("endTimeMap"));
        ((Switch) activity.findViewById(R.id.switchAnimacao)).setChecked(true);
        // With the switch on, the same button opens the animated DrawTrip instead.
        fullView.performClick();
        assertEquals(DrawTrip.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routeReportOfADeviceThatNeverReportedAndOfHoursSentAsADecimal() throws Exception {
        // Devices 2 and 4 are checked under the fleet account, so it signs in first.
        login("frota@example.com", "frota");
        ReportRouteActivity never = Robolectric.buildActivity(ReportRouteActivity.class, report("4")).setup().get();
        waitFor(() -> text(never, R.id.txtDeviceModel).length() > 0);
        assertEquals("Reboque 04", never.getTitle().toString());
        // A device that never reported shows an empty last-update field. Because that field stays
        // empty, the wait above watches the model field instead.
        assertEquals("", text(never, R.id.txtLastUpdate));

        ReportRouteActivity decimal = Robolectric.buildActivity(ReportRouteActivity.class, report("2")).setup().get();
        waitFor(() -> text(decimal, R.id.txtDirection).length() > 0);
        // The Hours attribute arrives as a decimal number and is shown as whole hours.
        assertEquals("10 hr", DeviceInfoTest.attributes(decimal).get("Hours"));
    }

    @Test
    public void aSlowMapStillGetsTheStaticTripWithSpeedsInKmhAndTheStop() throws Exception {
        // Sets a two-second delay on the map fragment, so both screens below are built before
        // their maps are ready.
        SupportMapFragment.readyDelayMillis = 2000;
        // From 92 minutes ago the route starts at position 7, at 30 knots.
        DrawTripStatic trip = Robolectric.buildActivity(DrawTripStatic.class, trip(DrawTripStatic.class)
                .putExtra("startTimeMap", API.format(Instant.now().minus(92, ChronoUnit.MINUTES)))).setup().get();
        StopPosition stop = Robolectric.buildActivity(StopPosition.class,
                trip(StopPosition.class).putExtra("posId", "11")).setup().get();
        settle();
        // Moves the main looper's clock past the delay so the postponed ready callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The shorter trip has five markers, against six for the full trip, and the stop screen
        // shows a single marker.
        waitFor(() -> map(trip).getMarkers().size() == 5 && map(stop).getMarkers().size() == 1);
        // 30 knots times 1.852 gives 55.56, shown to one decimal as 55.6 km/h.
        assertTrue(marker(map(trip), "Ponto de partida").getSnippet().contains("Velocidade: 55.6 km/h\n"));
        assertEquals(new LatLng(-23.421701, -46.468446), map(stop).getMarkers().get(0).getPosition());
    }

    @Test
    public void staticTripDrawsRouteLabelledEventsAndStops() throws Exception {
        DrawTripStatic activity = Robolectric.buildActivity(DrawTripStatic.class, trip(DrawTripStatic.class)).setup().get();
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 6);

        // Nineteen line points, one for each of the positions from 5 to 23.
        assertEquals(19, map.getPolylines().get(0).getPoints().size());
        assertEquals(new LatLng(-23.5505, -46.6333), marker(map, "Ponto de partida").getPosition());
        assertEquals(new LatLng(-23.416894, -46.202275), marker(map, "Ponto de chegada").getPosition());
        // The alarm's name is the position's "alarm" attribute, which the sample data leaves out.
        assertTrue(marker(map, "Evento: Alarme ").getSnippet().contains("\nVelocidade: 70.4 km/h\n"));
        // The trailing newline matches the whole event line inside a snippet.
        assertTrue(marker(map, "Evento: Ignição ligada\n") != null);
        assertTrue(marker(map, "Evento: Ignição desligada\n") != null);
        // No marker shows the raw event type name; events appear under their labels.
        assertEquals(null, marker(map, "deviceOverspeed"));
        // The stop marker is found by the duration in its snippet, where 15 minutes prints as 0hr
        // 15Min.
        Marker stop = marker(map, "Duração: 0hr 15Min");
        // The custom info window shows the device name as its title and the marker's full snippet
        // as its details.
        View info = map.getInfoWindowAdapter().getInfoWindow(stop);
        assertEquals("Caminhão 01", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals(stop.getSnippet(), ((TextView) info.findViewById(R.id.details)).getText().toString());
        assertTrue(stop.getSnippet().endsWith("Endereço: Rua Voluntários da Pátria, 2000 - Santana, São Paulo"));

        // On this screen the layer button switches from normal to satellite; StopPosition switches
        // to hybrid instead.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void staticTripStopsInfoWindowOpensTheStop() throws Exception {
        DrawTripStatic activity = Robolectric.buildActivity(DrawTripStatic.class, trip(DrawTripStatic.class)).setup().get();
        GoogleMap map = map(activity);
        waitFor(() -> map.getMarkers().size() == 6);
        // The start marker's info window opens nothing; a stop marker's window opens StopPosition
        // with the position id and the trip period.
        map.clickInfoWindow(marker(map, "Ponto de partida"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        map.clickInfoWindow(marker(map, "Duração: 0hr 15Min"));
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(StopPosition.class.getName(), stop.getComponent().getClassName());
        assertEquals("11", stop.getStringExtra("posId"));
        assertEquals(start, stop.getStringExtra("startTimeMap"));
    }

    @Test
    public void stopPositionShowsTheStopWithStreetViewAndMapType() throws Exception {
        StopPosition activity = Robolectric.buildActivity(StopPosition.class,
                trip(StopPosition.class).putExtra("posId", "11")).setup().get();
        GoogleMap map = map(activity);
        // The marker is added once the position loads, so the test waits for it.
        waitFor(() -> !map.getMarkers().isEmpty());

        Marker stop = map.getMarkers().get(0);
        assertEquals(new LatLng(-23.421701, -46.468446), stop.getPosition());
        assertEquals("Caminhão 01", stop.getTitle());
        // The pattern accepts either decimal separator and any 12-hour time, so the locale and the
        // clock do not affect the check.
        assertTrue(stop.getSnippet().matches("Velocidade: 0[.,]0 km/h\nÚltima atualização: \\d\\d-\\d\\d-\\d{4} [\\d:]{8} [AP]M\n"
                + "Endereço: Rua Voluntários da Pátria, 2000 - Santana, São Paulo"));
        // The camera is centred on the stop.
        assertEquals(stop.getPosition(), map.getCameraPosition().target);
        View info = map.getInfoWindowAdapter().getInfoWindow(stop);
        assertEquals(stop.getSnippet(), ((TextView) info.findViewById(R.id.details)).getText().toString());

        activity.findViewById(R.id.street_view).performClick();
        Intent street = shadowOf(app).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // The coordinates are passed to Street View as strings.
        assertEquals("-23.421701", street.getStringExtra("latitude"));
        assertEquals("-46.468446", street.getStringExtra("longitude"));

        // Each tap switches normal to hybrid and hybrid back to normal.
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }
}
