/*
 * Replays one device's recorded route on a Google map and marks that day's events and stops. Start
 * and end times come from the intent; the previous and next day buttons clear the map and use new
 * times. Once the map is ready, three report requests run: route, events and stops. Answers for a
 * day that is no longer shown are dropped. Event and stop answers each lead to one more position
 * request per item, which adds a marker. The route answer draws the start and end markers and the
 * polyline, then posts the worker Runnable. The worker steps playCount through routeSet every
 * markerSpeed milliseconds, moving one vehicle marker, the camera, the seek bar and the status
 * texts.
 */
package br.inf.gr.grtraccar40;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.Fragment.MapFragment;
import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Model.Report.DeviceEvent;
import br.inf.gr.grtraccar40.Model.Report.Route;
import br.inf.gr.grtraccar40.Model.Report.Stops;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;
import br.inf.gr.grtraccar40.Util.Tools;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DrawTrip extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * One main-thread handler runs every worker step. Play, pause, seeking, clearMap and onDestroy
     * all start or stop playback by posting or removing the same worker on it.
     */
    private final Handler handler = new Handler();
    /**
     * start holds the label of the shown day. startFrom and endTo are the UTC bounds of the last
     * requested day, and isDayShown compares answers against them.
     */
    public String start, endTo, startFrom, devicesName;
    /**
     * Route coordinates collected for the polyline. clearMap empties the list, so one day's points
     * are never joined to the next day's line.
     */
    ArrayList<LatLng> points;
    private GoogleMap map;
    /**
     * Vehicle markers keyed by device id. The worker reuses the entry across steps. It is emptied
     * together with map.clear, so the next step builds a new marker rather than moving one that
     * was removed.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private Marker marker;
    private long deviceId;
    private List<Route> routeSet;
    private List<DeviceEvent> eventSet;
    private ProgressDialog progress;
    private ConfigModel configuracoes;
    /**
     * Delay between two playback steps in milliseconds. It is 1000 until the speed bar moves; each
     * bar step takes 100 off.
     */
    private int markerSpeed = 1000;
    /**
     * Index of the next route point the worker draws. It is reset to 0 by clearMap and set from
     * the seek bar while seeking.
     */
    private int playCount = 0;
    private ToggleButton play;
    /**
     * Static, so the last start and end points outlive this activity instance. They are only
     * written when a route is drawn.
     */
    private static LatLng POINT_A;
    private static LatLng POINT_B;
    private Tools tools = new Tools();
    ToggleButton mapLayer;
    ImageSpan playButton, pauseButton;
    SeekBar seekBar;
    private ConfigRepository configRepository;

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress, speed and playback fields above are set before any map callback can use
        // them, because the map only arrives later through getMapAsync.
        setContentView(R.layout.draw_trip_map);
        points = new ArrayList<>();

        //setando toolbar da actvity
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        configRepository = new ConfigRepository(this);
        // Saved settings. UpdateMapa reads the starting map type from them once the map is ready.
        configuracoes = configRepository.GetConfig("configuracoes");

        mapLayer = findViewById(R.id.map_layer);
        ImageSpan satellite = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(satellite.getDrawable());

        play = findViewById(R.id.play);
        pauseButton = new ImageSpan(this, R.drawable.pause_button);
        // Playback starts on its own once the route loads, so the toggle opens unchecked and shows
        // the pause image.
        play.setBackgroundDrawable(pauseButton.getDrawable());

        playButton = new ImageSpan(this, R.drawable.play_button);

        // The device id extra must be a decimal string; Long.parseLong throws on null or on any
        // other text.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");

        progress = new ProgressDialog(DrawTrip.this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        // Cancelable, so back dismisses the spinner. fetchRoute dismisses it when the route answer
        // arrives.
        progress.show();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            // onMapReady runs later on the main thread. Until then map is null, and everything
            // that draws waits for it.
            mapFragment.getMapAsync(this);
        }

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        SeekBar speedBar = findViewById(R.id.speed_bar);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Maps bar position to a delay, for example 3 gives 1000 - 300 = 700 ms between
                // points and 0 gives the default 1000 ms.
                markerSpeed = 1000 - (progresValue * 100);
                Toast.makeText(getApplicationContext(), String.valueOf(progresValue), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // The bar runs from 0 to the last route index, one step per route point. playCount
                // takes the bar position so the next worker run continues from there; with fewer
                // than two route points the loop body never runs and playCount is left as it was.
                // Before the route has loaded there is nothing to seek.
                if (routeSet == null) {
                    return;
                }
                // The worker's setProgress also lands here, so the max is refreshed each step and
                // playCount gets back the value it already had.
                seekBar.setMax(routeSet.size() - 1);
                for (int count = 1; count < routeSet.size(); count++) {
                    playCount = progresValue;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Dragging the bar stops playback first, so the worker cannot overwrite playCount
                // while the user picks a position.
                handler.removeCallbacks(worker);
                play.setBackgroundDrawable(playButton.getDrawable());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Playback resumes from the position picked on the bar, and the toggle shows it
                // playing, so its next press pauses.
                handler.post(worker);
                play.setChecked(false);
                play.setBackgroundDrawable(pauseButton.getDrawable());
            }
        });

        // One calendar is shared by both day buttons. Each press moves it by a day from wherever
        // the previous press left it, starting from today.
        final Calendar calendar = Calendar.getInstance();
        // The day label, in English month names whatever the device locale.
        final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        TextView textView = findViewById(R.id.date_txt);
        start = df.format(calendar.getTime());
        textView.setText(start);

        // Hours are fixed at 00:00:00 and 23:59:59 by the patterns, so formatting and then
        // parsing with the hours read gives the start and the end of the selected day in the
        // device's zone.
        final SimpleDateFormat df_local = new SimpleDateFormat("dd-MM-yyyy 00:00:00", Locale.ENGLISH);
        final SimpleDateFormat df_local_fim = new SimpleDateFormat("dd-MM-yyyy 23:59:59", Locale.ENGLISH);
        final SimpleDateFormat df_local_hora = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        // Both ends are sent in UTC, the zone the server reads the 'Z' in (as ReportConfigure
        // sends them).
        final SimpleDateFormat df_api = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        // Only this formatter is set to UTC. The local formatters keep the default zone, so
        // formatting a parsed local time here shifts it by the zone offset. For example, three
        // hours behind UTC, 00:00:00 becomes 03:00:00Z and 23:59:59 becomes 02:59:59Z of the next
        // day.
        df_api.setTimeZone(TimeZone.getTimeZone("UTC"));


        ImageButton decrease = findViewById(R.id.decrease);
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map, the route, the events and the playback position are cleared before the
                // new requests, so markers from two days never mix.
                clearMap();

                // Steps back one day; Calendar rolls over month and year ends by itself.
                calendar.add(Calendar.DATE, -1);
                String data_local_zerada = df_local.format(calendar.getTime());

                Date stringToDate_local = null;
                Date stringToDate_fim = null;
                try {
                    // The day is printed with fixed hours and then read back with real hours,
                    // giving local midnight as a Date.
                    stringToDate_local = df_local_hora.parse(data_local_zerada);
                    stringToDate_fim = df_local_hora.parse(df_local_fim.format(calendar.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                start = df.format(calendar.getTime());
                // startFrom and endTo are changed before the fetches start. Answers from the
                // previous day then fail isDayShown and are dropped.
                startFrom = df_api.format(stringToDate_local);
                endTo = df_api.format(stringToDate_fim);
                textView.setText(start);

                fetchEvent(deviceId, startFrom, endTo);
                fetchStops(deviceId, startFrom, endTo);
                fetchRoute(deviceId, startFrom, endTo);
            }
        });

        ImageButton increase = findViewById(R.id.increase);
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the previous day button, one day forward. No upper limit is
                // checked, so a future day can be requested.
                clearMap();

                calendar.add(Calendar.DATE, 1);

                String data_local_zerada = df_local.format(calendar.getTime());

                Date stringToDate_local = null;
                Date stringToDate_fim = null;
                try {
                    stringToDate_local = df_local_hora.parse(data_local_zerada);
                    stringToDate_fim = df_local_hora.parse(df_local_fim.format(calendar.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // These UTC bounds are passed to all three fetches and also to StopPosition when
                // an info window is pressed.
                startFrom = df_api.format(stringToDate_local);
                endTo = df_api.format(stringToDate_fim);
                start = df.format(calendar.getTime());
                textView.setText(start);

                Date stringToDate = new Date();
                String data_atual = df.format(stringToDate.getTime());

                if (data_atual.equals(start)) {
                    Log.e("True", "true");
                }

                fetchEvent(deviceId, startFrom, endTo);
                fetchStops(deviceId, startFrom, endTo);
                fetchRoute(deviceId, startFrom, endTo);
            }
        });
    }

    private void playPause() {

        // ToggleButton flips its checked state before this listener runs, so checked means this
        // press paused playback.
        if (play.isChecked()) {
            handler.removeCallbacks(worker);
            play.setBackgroundDrawable(playButton.getDrawable());
        } else {
            // Posting while a step is still queued would run two chains at once. Each play press
            // comes after a pause, and the pause removes the queued step.
            handler.post(worker);
            play.setBackgroundDrawable(pauseButton.getDrawable());
        }
    }

    @SuppressLint("SetTextI18n")
    private final Runnable worker = new Runnable() {
        @Override
        public void run() {
            // Nothing to play before the route has loaded, or once its last point has been drawn.
            if (routeSet == null || playCount >= routeSet.size()) {
                return;
            }
            // Fix time is shown in 12-hour form with an AM/PM marker, in the device's zone.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            float course = (float) routeSet.get(playCount).getCourse();
            double latitude = routeSet.get(playCount).getLatitude();
            double longitude = routeSet.get(playCount).getLongitude();
            // Speed is read as knots; 1.852 converts it to km/h, for example 10 knots gives 18.5
            // km/h.
            double speed_kmh = routeSet.get(playCount).getSpeed() * 1.852;
            Date fixTime = routeSet.get(playCount).getFixTime();
            // A point without a resolved address shows the loading text instead.
            String address = routeSet.get(playCount).getAddress() == null ? getBaseContext().getResources().getString(R.string.app_loading) : routeSet.get(playCount).getAddress();

            // playCount is advanced before the bounds check. The point read above is drawn even
            // when it is the route's last one; the run scheduled after it stops at the check on top.
            playCount++;

            // For each run that passes the check at the top this holds, since playCount is at most
            // the route size after the increment.
            if (playCount <= routeSet.size()) {

                // The next step is queued before drawing, so the chain goes on every markerSpeed
                // ms until the top check ends it or removeCallbacks cancels it. A speed change
                // applies from the next step.
                handler.postDelayed(this, markerSpeed);

                Drawable d = getResources().getDrawable(R.drawable.navigation);

                Bitmap dimension = ((BitmapDrawable) d).getBitmap();
                // The navigation icon is scaled to 70 by 72 pixels on every step and replaces the
                // marker icon each time.
                Bitmap resize = Bitmap.createScaledBitmap(dimension, 70, 72, false);

                //Posição atual (latitude, longitude)
                LatLng coordinate = new LatLng(latitude, longitude);

                //adicionando Markers no map
                marker = markers.get(deviceId);

                // The first step after a load or a clear adds the marker, already rotated to the
                // point's course.
                if (marker == null) {

                    marker = map.addMarker(new MarkerOptions()
                            .title(devicesName)
                            .position(coordinate)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(resize))
                            .rotation(course)); //Definindo o rotation de acordo com o curso do veículo

                    markers.put(deviceId, marker);
                } else {

                    marker.setPosition(coordinate);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(resize));
                    marker.setFlat(true);
                    marker.setTitle(devicesName);

                    // Later steps hand the new position and course to MapFragment.animateMarker
                    // instead of adding a marker.
                    MapFragment.animateMarker(coordinate, marker, course);

                }

                // Moves the seek bar to the point count drawn so far. Its listener writes that
                // same value back to playCount.
                seekBar.setProgress(playCount);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude))
                        .zoom(map.getCameraPosition().zoom) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                //Status
                TextView device_Name = DrawTrip.this.findViewById(R.id.device_name);
                device_Name.setText(marker.getTitle());

                TextView device_Status = DrawTrip.this.findViewById(R.id.status);
                device_Status.setText(getBaseContext().getResources().getString(R.string.speed) + ": " + String.format("%.1f", speed_kmh) + " km/h");

                //address
                TextView deviceAddress = DrawTrip.this.findViewById(R.id.address);
                deviceAddress.setText(address);

                //last update
                TextView last_update = findViewById(R.id.last_update);
                last_update.setText(getString(R.string.last_update) + " : " + dateFormat.format(fixTime));
            }
        }
    };


    public void clearMap() {

        // Only the lookup is cleared here; map.clear below removes the marker itself from the map.
        markers.clear();

        if (routeSet != null && !routeSet.isEmpty()) {
            // Empties the list the route answer returned. The worker's top check then stops
            // playback even if a step is still queued.
            routeSet.clear();
        }

        if (eventSet != null) {
            eventSet.clear();
        }
        points.clear();

        // Pending steps are dropped before playCount is reset, so the next route plays from its
        // first point.
        handler.removeCallbacks(worker);
        playCount = 0;

        // Removes every marker and the polyline. map must already be set, so this expects
        // onMapReady to have run.
        map.clear();
    }

    /**
     * False for the answer to a day left since, when the day buttons were pressed again before it
     * arrived.
     */
    private boolean isDayShown(String start, String end) {
        return start.equals(startFrom) && end.equals(endTo);
    }

    private void updateMapType() {
        // Before onMapReady the toggle still flips its checked state, but the map type is not
        // touched.
        if (map == null)
            return;
        // Checked gives plain satellite, while UpdateMapa's saved setting gives hybrid instead.
        if (mapLayer.isChecked()) {
            ImageSpan satellite = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(satellite.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan normal = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(normal.getDrawable());
        }
    }

    private void fetchEvent(final long deviceId, final String start, final String end) {

        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {


                // The events report takes an array of device ids; here it holds just this one.
                Call<List<DeviceEvent>> call = service.getEvent(new long[]{deviceId}, start, end);
                call.enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        // start and end are the strings this request was sent with, so the test is
                        // against the day shown now.
                        if (!isDayShown(start, end)) {
                            return;
                        }

                        // The list is kept in eventSet so clearMap can empty it; each event's
                        // marker comes from a separate position request.
                        eventSet = response.body();

                        if (eventSet != null) {

                            for (int index = 0; index < eventSet.size(); index++) {

                                long deviceId = eventSet.get(index).getDeviceId();
                                long positionId = eventSet.get(index).getPositionId();
                                String type = eventSet.get(index).getType();

                                // Each event starts its own position request, and the markers
                                // appear in whatever order those answers arrive.
                                fetchPosition(deviceId, positionId, type);
                            }

                        }

                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Returns false from the failure hook, as every fetch here does.
                return false;
            }
        });

    }

    private void fetchStops(final long deviceId, final String start, final String end) {

        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {

                // The stops report takes a single device id, unlike the events report.
                Call<List<Stops>> call = service.getStops(deviceId, start, end);
                call.enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        if (!isDayShown(start, end)) {
                            return;
                        }

                        if (response.body() != null) {
                            for (Stops stops : response.body()) {
                                if (stops != null) {
                                    long positionId = stops.getPositionId();
                                    // duration is in milliseconds, which fetchStopPosition splits
                                    // into hours and minutes.
                                    long duration = stops.getDuration();

                                    // The stops answer is not stored; each stop only leads to one
                                    // marker through its own position request.
                                    fetchStopPosition(deviceId, positionId, duration);
                                }
                            }
                        }

                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    public void fetchPosition(long deviceId, long positionId, final String type) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                // No isDayShown check is made here. A position that arrives after the day changed
                // is still drawn on the newly cleared map.
                Call<List<Position>> call = service.getPositions(deviceId, positionId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null) {
                                    drawMarker(position, type);
                                }

                            }
                        }
                    }
                });

            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });

    }

    public void fetchStopPosition(long deviceId, long positionId, final long duration) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {
                Call<List<Position>> call = service.getPositions(deviceId, positionId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null) {

                                    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

                                    // Stop markers fall back to a fixed "Loading..." text, while
                                    // drawMarker and the worker use the app_loading string.
                                    String address = position.getAddress() == null ? "Loading..." : position.getAddress();

                                    double latitude = position.getLatitude();
                                    double longitude = position.getLongitude();

                                    //Resizing icon marker
                                    Drawable stop = getResources().getDrawable(R.drawable.stop);
                                    Bitmap stopImage = ((BitmapDrawable) stop).getBitmap();
                                    // Stop icons are scaled to 85 by 110 pixels, larger than the
                                    // 80 by 80 stop icon used for the route's end point.
                                    Bitmap resizeStopImage = Bitmap.createScaledBitmap(stopImage, 85, 110, false);

                                    String stop_name = getString(R.string.veiculo_parado);
                                    // Splits milliseconds into whole hours and leftover minutes;
                                    // for example 5,400,000 ms gives 5400000/3600000 = 1 hr, and
                                    // the remainder 1,800,000/60,000 = 30 Min.
                                    String hours = duration / (60 * 60 * 1000) + "hr";
                                    String minutes = duration % (60 * 60 * 1000) / (60 * 1000) + "Min";

                                    String stops_details = getString(R.string.event) + ": " + stop_name + "\n"
                                            + getString(R.string.duration) + ": " + hours + " " + minutes + "\n"
                                            + getString(R.string.last_update) + ": " + dateFormat.format(position.getFixTime()) + "\n"
                                            + getString(R.string.address) + ": " + address;

                                    // The position id is stored as the marker tag, so the marker
                                    // passed to StopPosition.open carries it.
                                    map.addMarker(new MarkerOptions()
                                            .position(new LatLng(latitude, longitude))
                                            .title(devicesName)
                                            .snippet(stops_details)
                                            .icon(BitmapDescriptorFactory.fromBitmap(resizeStopImage))).setTag(positionId);
                                }

                            }
                        }
                    }
                });

            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });

    }

    public void drawMarker(Position position, String type) {

        double speed = position.getSpeed();
        // Knots to km/h, as in the worker.
        double speed_kmh = (speed * 1.852);

        Map<String, Object> attributes = position.getAttributes();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        String address = position.getAddress() == null ? getString(R.string.app_loading) : position.getAddress();

        double latitude = position.getLatitude();
        double longitude = position.getLongitude();

        //Resizing icon marker
        Drawable d = getResources().getDrawable(R.drawable.event_marker);
        Bitmap immutableBitmap = ((BitmapDrawable) d).getBitmap();
        Bitmap resize = Bitmap.createScaledBitmap(immutableBitmap, 80, 80, false);

        // Three event types get localized names; an alarm also shows the value of its "alarm"
        // attribute. Any other type is shown as the raw type string.
        if (type.equals("alarm")) {
            type = getString(R.string.alarm) + " " + attributes.get("alarm");
        } else if (type.equals("ignitionOn")) {
            type = getString(R.string.ignition_on);
        } else if (type.equals("ignitionOff")) {
            type = getString(R.string.ignition_off);
        }

        // The snippet holds four lines: event, speed to one decimal, fix time and address.
        String event_details = getString(R.string.event) + ": " + type + "\n" + getString(R.string.speed) + ": " + String.format("%.1f", speed_kmh) + " km/h\n"
                + getString(R.string.last_update) + ": " + dateFormat.format(position.getFixTime()) + "\n" + getString(R.string.address) + ": " + address;

        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(devicesName)
                .snippet(event_details)
                .icon(BitmapDescriptorFactory.fromBitmap(resize)));

        // The adapter is set again for each event marker and applies to every marker on the map,
        // including route and stop markers. Until the first event is drawn, the map's default
        // window is used.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning a view from getInfoWindow makes it the whole window, so
                // getInfoContents below is not used.
                View view = getLayoutInflater().inflate(R.layout.view_info, null);

                TextView m_title = view.findViewById(R.id.title);
                m_title.setText(marker.getTitle());

                TextView m_details = view.findViewById(R.id.details);
                m_details.setText(marker.getSnippet());

                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    private void fetchRoute(final long deviceId, final String start, final String end) {

        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient httpClient, Retrofit retrofit, WebService service) {

                Call<List<Route>> call = service.getRoute(deviceId, start, end);
                call.enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        // Answers for a day that is no longer shown are dropped before routeSet is
                        // set, so playback of the newer route is not overwritten.
                        if (!isDayShown(start, end)) {
                            return;
                        }

                        // The worker and the seek bar read the route through this field; it stays
                        // null until the first accepted answer.
                        routeSet = response.body();

                        if (routeSet != null) {
                            if (!routeSet.isEmpty()) {
                                double latitudeStart = routeSet.get(0).getLatitude();
                                double longitudeStart = routeSet.get(0).getLongitude();

                                // Index of the last point. For a single-point route it is 0, and
                                // the start and end markers fall on the same spot.
                                int size = routeSet.size() - 1;

                                double latitudeEnd = routeSet.get(size).getLatitude();
                                double longitudeEnd = routeSet.get(size).getLongitude();

                                //Resizing icon marker
                                Drawable img = getResources().getDrawable(R.drawable.start);
                                Bitmap immutableBitmap = ((BitmapDrawable) img).getBitmap();
                                Bitmap resize = Bitmap.createScaledBitmap(immutableBitmap, 80, 80, false);


                                //Resizing icon marker
                                Drawable marker_for_stop = getResources().getDrawable(R.drawable.stop);
                                Bitmap b = ((BitmapDrawable) marker_for_stop).getBitmap();
                                Bitmap stopImage = Bitmap.createScaledBitmap(b, 80, 80, false);

                                //Snippet Start
                                String event_txt = getString(R.string.event);
                                String speed = getString(R.string.speed);
                                String speed_txt = String.format("%.1f", routeSet.get(0).getSpeed() * 1.852) + " km/h";
                                String update_txt = getString(R.string.last_update) + ": " + tools.FormataData(routeSet.get(0).getFixTime());
                                String address_txt = getString(R.string.address) + ": " + routeSet.get(0).getAddress();
                                // The start snippet holds the event and speed label on one line,
                                // then the fix time and the address.
                                String snippet_start = event_txt + ": " + speed + ": " + speed_txt + "\n" + update_txt + "\n" + address_txt;


                                POINT_A = new LatLng(latitudeStart, longitudeStart);

                                map.addMarker(new MarkerOptions()
                                        .position(POINT_A)
                                        .title(getString(R.string.start_point))
                                        .snippet(snippet_start)
                                        .icon(BitmapDescriptorFactory.fromBitmap(resize)));

                                //POINT_A adicionando
                                CameraPosition Pontodepartida = new CameraPosition.Builder()
                                        .target(POINT_A)
                                        .zoom(14)
                                        .build();

                                // moveCamera jumps to the start point at zoom 14 without
                                // animation. The worker's first step then pans from there.
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(Pontodepartida));

                                //Snippet End
                                String event_txt_end = getString(R.string.event);
                                String speed_end = getString(R.string.speed);
                                String speed_txt_end = String.format("%.1f", routeSet.get(size).getSpeed() * 1.852) + " km/h";
                                String update_txt_end = getString(R.string.last_update) + ": " + tools.FormataData(routeSet.get(size).getFixTime());
                                String address_txt_end = getString(R.string.address) + ": " + routeSet.get(size).getAddress();
                                String snippet_end = event_txt_end + ": " + speed_end + ": " + speed_txt_end + "\n" + update_txt_end + "\n" + address_txt_end;

                                POINT_B = new LatLng(latitudeEnd, longitudeEnd);

                                // showing marker at end point of drawing route
                                map.addMarker(new MarkerOptions()
                                        .position(POINT_B)
                                        .title(getString(R.string.stop_point))
                                        .snippet(snippet_end)
                                        .icon(BitmapDescriptorFactory.fromBitmap(stopImage)));

                                PolylineOptions options = new PolylineOptions().width(5).color(Color.BLACK);

                                for (int i = 0; i < routeSet.size(); i++) {

                                    double latitude_point = routeSet.get(i).getLatitude();
                                    double longitude_point = routeSet.get(i).getLongitude();

                                    points.add(new LatLng(latitude_point, longitude_point));

                                }

                                // Adds the whole collected list to the polyline; points has been
                                // emptied by clearMap before a new day's points are added.
                                options.addAll(points);

                                //showing drawing route (polyline) on the Map
                                map.addPolyline(options);

                                progress.dismiss();
                                // Starts playback as soon as the line is drawn, at playCount,
                                // which is 0 at first and after every clearMap.
                                handler.post(worker);
                            } else {
                                progress.dismiss();
                                Toast.makeText(getBaseContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                // A day with no route points closes this screen, including one
                                // reached with the day buttons.
                                finish();
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });

    }

    private void moveToBounds(PolylineOptions options) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        List<LatLng> polyLineList = options.getPoints();

        for (int index = 0; index < polyLineList.size(); index++) {
            LatLng point = polyLineList.get(index);
            builder.include(point);
        }

        int padding = 40; // offset from edges of the map in pixels

        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        map.animateCamera(cameraUpdate);

        progress.dismiss();

    }

    /**
     * map is only set here. updateMapType and UpdateMapa return early until then, and the
     * requests that draw on it start here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Every method that draws on the map depends on this field; it is the only place it is
        // set.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        // Applies the saved map type as soon as the map exists.
        UpdateMapa();

        // The first load, drawn on this map, uses the start and end strings passed in the
        // intent, not the calendar of the day buttons.
        fetchEvent(deviceId, startFrom, endTo);
        fetchStops(deviceId, startFrom, endTo);
        fetchRoute(deviceId, startFrom, endTo);

        // A stop marker's info window opens that stop on its own screen.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Gets the clicked marker together with the device and the bounds of the day now
                // shown, which may differ from the intent's times after a day button press.
                StopPosition.open(DrawTrip.this, marker, deviceId, devicesName, startFrom, endTo);
            }
        });

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {

                // Traffic is switched off only after the map has loaded.
                map.setTrafficEnabled(false);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Runtime.getRuntime().gc();
        // Removing the worker stops queued steps from running against this destroyed activity's
        // views and map.
        handler.removeCallbacks(worker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen and stops playback.
            finish();
            onBackPressed();
            handler.removeCallbacks(worker);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void UpdateMapa() {
        if (map == null)
            return;

        // Only the exact value "mapa_normal" gives the normal map; any other saved value gives
        // hybrid with the toggle checked.
        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            ImageSpan normal = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(normal.getDrawable());

        } else {
            // The toggle is set to match the saved type, so its next press switches to the normal
            // map.
            mapLayer.setChecked(true);
            ImageSpan satellite = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(satellite.getDrawable());

            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

}
