/*
 * Drives the trip screen with an intent like the route report's and checks what it draws on the
 * map. The checks cover the route line, the labelled markers, the playback marker moving along the
 * route, and stepping the date back and forward. Every test runs in a device zone where the local
 * time is about noon. This keeps the sample positions of today and yesterday inside their own
 * days. Helpers open the screen and find the route, the playback marker and the shown date for the
 * tests.
 */
package br.inf.gr.grtraccar40;

import static br.inf.gr.grtraccar40.ReportTest.API;
import static br.inf.gr.grtraccar40.ReportTest.map;
import static br.inf.gr.grtraccar40.ReportTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 13: DrawTrip's route, markers, playback and day back/forward against the server stand-in. */
public class DrawTripTest extends AppTest {

    /**
     * Date format of the date_txt label, for example 05-Mar-2024; English month names keep the
     * check independent of the JVM locale.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    /**
     * Zone captured before the tests change the JVM-wide default, so that it can be put back
     * afterwards.
     */
    private TimeZone deviceZone;
    private DrawTrip activity;
    private GoogleMap map;

    /**
     * A device zone where it is now about noon, so the sample routes of today and yesterday stay inside their days;
     * animations end at once, as with animations turned off (the playback marker's would run the clock on).
     */
    @Before
    public void middayZone() throws Exception {
        // The static duration-scale setter is invoked by reflection with a null receiver. A scale
        // of 0 makes every ValueAnimator finish on its first frame.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        deviceZone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour. At 15:xx UTC it is -3 hours, so local time
        // is 12:xx. Offsets span +12 to -11, inside ZoneOffset's ±18 limit.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
    }

    @After
    public void restoreZone() {
        // TimeZone's default is shared by the whole JVM, so leaving the noon zone in place would
        // shift dates in later test classes.
        TimeZone.setDefault(deviceZone);
    }

    /** Opens today's trip of device 1 as the route report does. */
    private void open() {
        // The window runs from local midnight, in the zone set by middayZone, to one minute past
        // now. This makes every position sent today fall inside it.
        Intent intent = new Intent(app, DrawTrip.class).putExtra("device_Id", "1").putExtra("name", "Caminhão 01")
                .putExtra("startTimeMap", API.format(LocalDate.now().atStartOfDay(ZoneId.systemDefault())))
                .putExtra("endTimeMap", API.format(Instant.now().plusSeconds(60)));
        // setup() takes the activity through create, start and resume, so the map fragment is
        // attached before map(activity) is read.
        activity = Robolectric.buildActivity(DrawTrip.class, intent).setup().get();
        map = map(activity);
    }

    /** Opens today's trip and waits for the route. */
    private List<LatLng> openToday() throws Exception {
        open();
        // The playback marker is checked rather than the polyline, because it is only present once
        // the route has been drawn.
        waitFor(() -> playback() != null);
        return map.getPolylines().get(0).getPoints();
    }

    /** The playback marker: the only one without a snippet. */
    private Marker playback() {
        // Returns null while playback has not started, which makes it usable as a waitFor
        // condition.
        for (Marker m : map.getMarkers()) if (m.getSnippet() == null) return m;
        return null;
    }

    private String dateShown() {
        return ((TextView) activity.findViewById(R.id.date_txt)).getText().toString();
    }

    @Test
    public void drawsTheRouteWithLabelledEventAndStopMarkers() throws Exception {
        List<LatLng> route = openToday();
        // Eight markers are the seven labelled ones checked below plus the playback marker.
        waitFor(() -> map.getMarkers().size() == 8);

        // Nineteen route points, so index 18 is the last one and matches the arrival marker.
        assertEquals(19, route.size());
        assertEquals(new LatLng(-23.5505, -46.6333), marker(map, "Ponto de partida").getPosition());
        assertEquals(route.get(18), marker(map, "Ponto de chegada").getPosition());
        assertTrue(marker(map, "Evento: Ignição ligada\n") != null);
        assertTrue(marker(map, "Evento: Ignição desligada\n") != null);
        assertTrue(marker(map, "Evento: Alarme ") != null);
        assertTrue(marker(map, "Evento: deviceOverspeed\n") != null);
        Marker stop = marker(map, "Duração: 0hr 15Min");
        assertEquals(new LatLng(-23.421701, -46.468446), stop.getPosition());
        // The info window built by the adapter shows the stop marker's snippet in its details
        // view.
        assertEquals(stop.getSnippet(), ((TextView) map.getInfoWindowAdapter().getInfoWindow(stop)
                .findViewById(R.id.details)).getText().toString());
        assertEquals(SHOWN.format(LocalDate.now()), dateShown());

        // On this screen each press of the layer button toggles between satellite and normal.
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void savedHybridMapIsAppliedAndAStopsInfoWindowOpensTheStop() throws Exception {
        ConfigRepository repository = new ConfigRepository(app);
        // Saving "mapa_hybrid" before the screen opens shows that the map type is read from the
        // stored settings when the screen starts.
        ConfigModel configuracoes = repository.GetConfig("configuracoes");
        configuracoes.setRa_complemento("mapa_hybrid");
        repository.Atualizar(configuracoes);
        openToday();
        waitFor(() -> map.getMarkers().size() == 8);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        map.clickInfoWindow(marker(map, "Evento: Alarme "));
        // A click on an event marker's info window starts nothing; only stop markers lead to
        // StopPosition.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        map.clickInfoWindow(marker(map, "Duração: 0hr 15Min"));
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(StopPosition.class.getName(), stop.getComponent().getClassName());
        assertEquals("11", stop.getStringExtra("posId"));
        assertEquals("1", stop.getStringExtra("device_Id"));
        assertEquals("Caminhão 01", stop.getStringExtra("name"));
        // The stop screen gets the same time window, so going back can restore the same trip.
        assertEquals(activity.startFrom, stop.getStringExtra("startTimeMap"));
        assertEquals(activity.endTo, stop.getStringExtra("endTimeMap"));
    }

    @Test
    public void aSlowMapGetsTheRouteAndPlayPressedBeforeTheRouteWaitsForIt() throws Exception {
        // Holds back the map's ready callback for two seconds, so the play presses below happen
        // before any map exists.
        SupportMapFragment.readyDelayMillis = 2000;
        open();
        ToggleButton play = activity.findViewById(R.id.play);
        // Two presses turn playback on and then off again while there is still no map. The screen
        // must not draw anything early or lose the route because of them.
        play.performClick();
        play.performClick();
        settle();
        // Moves the main looper past the two-second delay so the map becomes ready and the route
        // is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> map.getMarkers().size() == 8);
        assertEquals(19, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void releasingTheSeekBarPlaysFromThereAndPlayThenPauses() throws Exception {
        List<LatLng> route = openToday();
        ToggleButton play = activity.findViewById(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The listener is taken from the shadow because setProgress alone does not fire the start
        // and stop tracking callbacks that a finger drag would.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        play.performClick();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(5);
        listener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the bar moves the marker straight to the chosen point, index 5.
        assertEquals(route.get(5), playback().getPosition());

        // A second press pauses playback, so three idle seconds leave the marker on point 5.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(route.get(5), playback().getPosition());
    }

    @Test
    public void playbackStepsAlongTheRouteAtTheChosenSpeedAndStopsAtItsEnd() throws Exception {
        List<LatLng> route = openToday();
        Marker marker = playback();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(route.get(0), marker.getPosition());

        // At the default speed one step takes a second, so after 1000 ms the marker has reached
        // point 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(route.get(1), marker.getPosition());
        // The bar's max is the last route index, 19 points minus one.
        assertEquals(18, seekBar.getMax());

        ((SeekBar) activity.findViewById(R.id.speed_bar)).setProgress(9);
        assertEquals("9", ShadowToast.getTextOfLatestToast());
        // Jumping the bar to 10 moves the marker there. At speed 9 each later step then takes 100
        // ms instead of 1000.
        seekBar.setProgress(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(route.get(10), marker.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(route.get(11), marker.getPosition());

        // Ten seconds is far more than the seven steps left, so playback has stopped on the last
        // point with the bar at 18.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(route.get(18), marker.getPosition());
        assertEquals(18, seekBar.getProgress());
    }

    @Test
    public void dayBackAndForwardFetchTheWholeDayAndAnEmptyDayCloses() throws Exception {
        openToday();
        waitFor(() -> map.getMarkers().size() == 8);
        LocalDate today = LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();

        // Back and forward at once: yesterday's answers come after today's clear and are not drawn.
        activity.findViewById(R.id.decrease).performClick();
        // The forward press comes straight after the back press, before yesterday's requests have
        // returned.
        activity.findViewById(R.id.increase).performClick();
        waitFor(() -> map.getMarkers().size() >= 8);
        settle();
        // Exactly eight markers and one 19-point line after settling show that nothing from
        // yesterday's late answers was added.
        assertEquals(8, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(19, map.getPolylines().get(0).getPoints().size());

        activity.findViewById(R.id.decrease).performClick();
        // Stepping back sets a full local day, from 00:00 to 23:59:59 in the device zone, rather
        // than a window ending at the current time.
        assertEquals(API.format(today.minusDays(1).atStartOfDay(zone)), activity.startFrom);
        assertEquals(API.format(today.minusDays(1).atTime(23, 59, 59).atZone(zone)), activity.endTo);
        assertEquals(SHOWN.format(today.minusDays(1)), dateShown());
        // Yesterday's positions 1-4 only, on a cleared map.
        waitFor(() -> playback() != null);
        assertEquals(new LatLng(-23.5432, -46.6291), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(3, map.getMarkers().size());

        // Forward from yesterday returns to today from midnight, and the map again holds a single
        // 19-point route.
        activity.findViewById(R.id.increase).performClick();
        assertEquals(API.format(today.atStartOfDay(zone)), activity.startFrom);
        waitFor(() -> playback() != null);
        assertEquals(1, map.getPolylines().size());
        assertEquals(19, map.getPolylines().get(0).getPoints().size());

        // Tomorrow has no positions, so the screen shows a no-data toast and finishes itself
        // instead of showing an empty map.
        activity.findViewById(R.id.increase).performClick();
        assertEquals(SHOWN.format(today.plusDays(1)), dateShown());
        waitFor(() -> activity.isFinishing());
        assertEquals("Sem dados no período", ShadowToast.getTextOfLatestToast());
    }
}
