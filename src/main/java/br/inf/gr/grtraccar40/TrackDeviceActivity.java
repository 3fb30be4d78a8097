/*
 * Shows one device, picked by the "deviceId" extra of the launching intent, on a Google map and
 * keeps its marker, trail and info panel current. fetchInfo asks the web service for the device
 * list, keeps only the tracked device and passes its position id to fetchPos. fetchPos stores the
 * returned positions and hands them to drawMarker, which moves the camera, draws or animates the
 * marker, extends the trail and fills the text and icon views. The devices, positions and markers
 * arrays, all keyed by device id, are the state these steps share. A timer repeats the fetch every
 * 10 seconds between onResume and onPause. The toolbar toggles open dialogs, share and directions
 * intents, Street View, and the map-type and traffic layers, whose first state comes from saved
 * configuration once the map is ready.
 */
package br.inf.gr.grtraccar40;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.Dialog.ReportConfigure;
import br.inf.gr.grtraccar40.Dialog.SendDeviceCommand;
import br.inf.gr.grtraccar40.Fragment.MapFragment;
import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;
import br.inf.gr.grtraccar40.Util.GerarIcone;
import br.inf.gr.grtraccar40.Util.Tools;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements OnMapReadyCallback so onMapReady receives the map from the fragment found in
 * onCreate; until then map is null, and the methods that draw on it either return early or are not
 * reached.
 */
public class TrackDeviceActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    /**
     * Id of the tracked device, parsed from the intent in onCreate. It selects which entry of the
     * device list is kept and which position drives the camera, trail and panel.
     */
    private long device_id;
    /**
     * Loading dialog shown at the end of onCreate. The fetch callbacks, moveCamera and drawMarker
     * all dismiss it, so whichever finishes first closes it.
     */
    private ProgressDialog progress;
    private ImageView imgIgnitionStatus;
    private ImageView imgBatteryStatus;
    private TextView txtBatteryPercent;

    /**
     * Latest trail line. It stays null until the tracked device's marker is updated after being
     * created. Its last point is compared with each new position so repeated points are skipped.
     */
    Polyline polyline = null;
    /**
     * One PolylineOptions shared by every trail line. add appends to this same object, so each
     * polyline built from it carries the whole point list gathered so far.
     */
    private PolylineOptions options;
    List<Polyline> polylines = new ArrayList<>();

    private SendDeviceCommand sendDeviceCommand;
    private ReportConfigure reportConfigure;
    private FragmentTransaction fragmentTransaction;
    /**
     * Only the tracked device is ever put here, by fetchInfo. drawMarker skips any position whose
     * device id has no entry.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest position per device id, written by fetchPos and again by drawMarker.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * A marker is created once per device by drawMarker and then moved. The share and direction
     * buttons read the tracked device's marker and do nothing while it is absent.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();

    ToggleButton deviceStopResume;
    private ToggleButton routes;
    private ToggleButton share;
    private ToggleButton traffic;
    private ToggleButton mapLayer;

    private ConfigRepository configRepository;
    private ConfigModel configuracoes;

    /**
     * Elapsed time since the last fix, rebuilt by drawMarker for each position and appended to the
     * status line.
     */
    private String diff;
    /**
     * Created anew in each onResume and cancelled in onPause and onDestroy.
     */
    private Timer timer;

    /**
     * Used by the photo download thread in drawMarker.
     */
    private Tools tools = new Tools();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The configuration is read once, under the key "configuracoes". UpdateMapa and
        // UpdateTraffic read two of its fields after the map is ready.
        configRepository = new ConfigRepository(TrackDeviceActivity.this);
        configuracoes = configRepository.GetConfig("configuracoes");
        deviceStopResume = findViewById(R.id.device_info);
        ToggleButton street = findViewById(R.id.street_view);
        ToggleButton direction = findViewById(R.id.direction);
        share = findViewById(R.id.share);
        routes = findViewById(R.id.device_routes);
        imgIgnitionStatus = findViewById(R.id.imgIgnitionStatus);
        imgBatteryStatus = findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = findViewById(R.id.txtBatteryPercent);
        // Trail style: 10 px wide, in the primary colour, drawn as geodesic segments that follow
        // the earth's curvature.
        options = new PolylineOptions()
                .width(10)
                .color(getResources().getColor(R.color.colorPrimary))
                .geodesic(true);
        // ImageSpan is used here only to load a drawable for each toggle's background. The lock
        // button starts with the unlocked icon until drawMarker reads the "blocked" attribute.
        ImageSpan deviceStop = new ImageSpan(this, R.drawable.ic_desbloqueado);
        deviceStopResume.setBackgroundDrawable(deviceStop.getDrawable());
        ImageSpan dirIC = new ImageSpan(this, R.drawable.ic_direction);
        direction.setBackgroundDrawable(dirIC.getDrawable());
        ImageSpan streetIC = new ImageSpan(this, R.drawable.ic_street);
        street.setBackgroundDrawable(streetIC.getDrawable());
        ImageSpan shareIC = new ImageSpan(this, R.drawable.ic_menu_share);
        share.setBackgroundDrawable(shareIC.getDrawable());
        ImageSpan routesIC = new ImageSpan(this, R.drawable.ic_report_icon);
        routes.setBackgroundDrawable(routesIC.getDrawable());
        street.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An id of 0 shows a prompt to pick a device. A known id with no stored position
                // yet makes the click do nothing.
                if (device_id == 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                    dialog.cancel();
                                }});
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                }
                else if (positions.get(device_id) != null)
                {
                    Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                    // Only once a position for the device has arrived. The coordinates are passed
                    // on as strings.
                    intent.putExtra("latitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                    startActivity(intent);
                }
            }
        });
        // Each click builds a new SendDeviceCommand dialog and passes the device id to it as a
        // string under "deviceID".
        deviceStopResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(bundle);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        // Same pattern as the command button: a new ReportConfigure dialog receives the device id
        // as a string under "deviceID".
        routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(bundle);
                reportConfigure.show(fragmentTransaction,"Report_Configure");
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A marker exists only for a device that is held in devices, so once this check
                // passes, the name and contact lookups below find the device.
                if (markers.get(device_id) == null) {
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Tools.CompartilharRota builds the shared text from the marker's latitude and
                // longitude and the device's name and contact. It is sent as text/plain through a
                // chooser.
                sendIntent.putExtra(Intent.EXTRA_TEXT, new Tools().CompartilharRota(markers.get(device_id).getPosition().latitude, markers.get(device_id).getPosition().longitude, devices.get(device_id).getName(), devices.get(device_id).getContact()));
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }


        });
        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination is the marker, drawn with the first position.
                if (markers.get(device_id) == null) {
                    return;
                }
                // Builds a Google Maps directions URI over https. The path is maps/dir plus an
                // empty segment, which gives a trailing slash, followed by api=1 and destination
                // set to "latitude,longitude" of the marker. ACTION_VIEW lets the system choose an
                // app to open it.
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", Objects.requireNonNull(markers.get(device_id)).getPosition().latitude + "," + Objects.requireNonNull(markers.get(device_id)).getPosition().longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                startActivity(intent);
            }
        });
        // getMapAsync calls onMapReady later. If the fragment is not found, map stays null and all
        // drawing is skipped.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        traffic = findViewById(R.id.layer_traffic);
        mapLayer = findViewById(R.id.map_layer);

        // Traffic and map-layer buttons start with their "off" icons; onMapReady later sets them
        // from the configuration.
        ImageSpan trafficIC = new ImageSpan(this, R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(trafficIC.getDrawable());

        ImageSpan mapLayerIC = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(mapLayerIC.getDrawable());

        mapLayer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            updateMapType();
                                        }
                                    }
        );

        traffic.setOnClickListener(new View.OnClickListener() {

                                       @Override
                                       public void onClick(View view) {
                                           updateTraffic();
                                       }

                                   }
        );

        // Cancelable, so the user can close the loading dialog before any data arrives.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // The launching intent must carry "deviceId" as a decimal string; Long.parseLong throws
        // NumberFormatException otherwise.
        device_id = Long.parseLong(getIntent().getStringExtra("deviceId"));

        // fetchInfo runs once here and then again at once from the timer that onResume starts.
        fetchInfo();
    }

    /**
     * Reads the toggle's checked state, which the click has already flipped. Checked gives the
     * hybrid map with the "satellite_e" icon; unchecked gives the normal map with "satellite_d".
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if(mapLayer.isChecked()) {
            ImageSpan mapLayerICe = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(mapLayerICe.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan mapLayerICd = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(mapLayerICd.getDrawable());
        }
    }

    /**
     * Also called from onMapReady, where an untouched toggle is unchecked and turns traffic off.
     * The toast appears only when the layer is switched on here.
     */
    private void updateTraffic() {
        if (map == null) {
            return;
        }
        if(traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(this,"Traffic Enabled",Toast.LENGTH_SHORT).show();
            ImageSpan trafficICd = new ImageSpan(this, R.drawable.traffic_light);
            traffic.setBackgroundDrawable(trafficICd.getDrawable());
        }
        else {
            map.setTrafficEnabled(false);
            ImageSpan trafficICe = new ImageSpan(this, R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(trafficICe.getDrawable());
        }
    }

    /**
     * Runs on the main thread from onCreate and on the timer's thread from onResume. The service
     * is obtained asynchronously from MainApplication before the request is queued.
     */
    public void fetchInfo() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService webService) {
                // The whole device list is fetched on every poll. Only the entry whose id equals
                // device_id is kept.
                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> dataResponse) {
                        if (dataResponse.body() != null) {
                            for (Device device: dataResponse.body()) {
                                if (device != null) {
                                    // put replaces the previous Device object, so its status,
                                    // category and photo are refreshed on each poll. Its position
                                    // id then selects the single position to load.
                                    if (device.getId() == device_id) {
                                        devices.put(device.getId(), device);
                                        fetchPos(device.getPositionId(), device_id);
                                        progress.dismiss();
                                    }
                                }
                            }

                        }
                    }

                });
            }

            // When the service cannot be obtained, the loading dialog is closed so it does not
            // stay on screen.
            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    /**
     * Asks for the positions of device id with position id posId. posId comes from the device's
     * latest-position field in fetchInfo.
     */
    public void fetchPos(final long posId, final long id) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService webService) {
                webService.getPositions(id, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> pDataResponse) {
                        if (pDataResponse.body() != null) {
                            for (Position position : pDataResponse.body()) {
                                if (position != null) {
                                    // Each non-null position is stored under its own device id,
                                    // and then drawMarker is given the whole list. A list with n
                                    // non-null entries is therefore drawn n times; a list with one
                                    // entry is drawn once.
                                    positions.put(position.getDeviceId(), position);
                                    drawMarker(pDataResponse.body());
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }
    /**
     * Recentres the map on the stored position of the given device and keeps the user's current
     * zoom level. An empty positions array shows "No Data" instead.
     */
    private void moveCamera(final long parameter) {
        CameraPosition cameraPosition = null;
        float zoom;

        if (!positions.isEmpty()) {
            final Position position = positions.get(parameter);
            zoom = map.getCameraPosition().zoom;
            if (position != null)
                cameraPosition =
                        new CameraPosition.Builder()
                                .target(new LatLng(position.getLatitude(), position.getLongitude()))
                                .zoom(zoom)
                                .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();

        } else {
            Toast.makeText(this, "No Data", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * For each position: moves the camera, creates or moves the marker, extends the trail of the
     * tracked device, and rewrites the status, address, lock, ignition, battery, speed,
     * last-update and photo views.
     */
    @SuppressLint({"StaticFieldLeak", "SetTextI18n"})
    private void drawMarker(List<Position> dataList) {
        // A position that arrives before the map is ready is drawn by the next poll.
        if (map == null) {
            return;
        }
        if (dataList != null) {
            // Update markers on the map
            for (Position dataMessage : dataList) {
                // Latitude exactly 0 leaves the camera where it is. The tracked device's position
                // is read from positions, which fetchPos has just written.
                if (Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0) {
                    moveCamera(device_id);
                }

                final long keyIndex = dataMessage.getDeviceId();
                // Positions of devices that are not in devices, which holds only the tracked
                // device, are skipped entirely.
                if (devices.containsKey(keyIndex)) {
                    LatLng position = new LatLng(dataMessage.getLatitude(), dataMessage.getLongitude());
                    Marker currentMarker = markers.get(keyIndex);
                    int markerId;

                    // The position's speed is multiplied by 1.852, and the status line shows the
                    // result with a km/h label.
                    double speed = dataMessage.getSpeed()* 1.852;
                    Date date = new Date();

                    // Time elapsed since the last fix, split into days, hours, minutes and seconds
                    Date toDate = dataMessage.getFixTime();
                    // Worked example: timeDiff 3 725 000 ms gives days 0 and hours 1, leaving 125
                    // 000 ms, so minutes is 2 and seconds is 125 % 60 = 5. For 90 061 000 ms the
                    // result is 1 day, 1 hr, 1 min, 1 sec.
                    long timeDiff = date.getTime() - toDate.getTime();
                    long days = (int) (timeDiff / (24 * 60 * 60 * 1000L));
                    timeDiff -= days * (24 * 60 * 60 * 1000L);
                    long hours = (int) (timeDiff / (60 * 60 * 1000L));
                    timeDiff -= hours * (60 * 60 * 1000L);
                    long minutes = (int) (timeDiff / (60 * 1000));
                    long seconds = (int) (timeDiff / 1000);
                    seconds = seconds % 60;
                    String daydiffrence = Long.toString(days);
                    String hourdiffrence = Long.toString(hours);
                    String mindiffrence = Long.toString(minutes);
                    String secdiffrence = Long.toString(seconds);
                    // Days and hours are left out when they are zero. With the first example
                    // above, diff becomes "1hr 2min 5sec ".
                    if (days == 0 && hours != 0) {
                        diff = hourdiffrence + "hr " + mindiffrence + "min " + secdiffrence + "sec ";
                    } else if (days == 0) {
                        diff = mindiffrence + "min " + secdiffrence + "sec ";
                    } else {
                        diff = daydiffrence + "days " + hourdiffrence + "hr " + minutes + "min " + seconds + "sec ";
                    }

                    // Get markers resources
                    if (Objects.equals(Objects.requireNonNull(devices.get(keyIndex)).getStatus(), "online")) {
                        // The resource name joins the category and status, for example category
                        // "car" when online gives "marker_car_online"; the "unknown" status uses
                        // "_static". getIdentifier returns 0 when no such drawable exists.
                        markerId = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(keyIndex)).getCategory() + "_online", "drawable", this.getPackageName());
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(keyIndex)).getStatus(), "unknown")) {
                        markerId = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(keyIndex)).getCategory() + "_static", "drawable", this.getPackageName());
                    } else {
                        markerId = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(keyIndex)).getCategory() + "_offline", "drawable", this.getPackageName());
                    }
                    BitmapDrawable bitMap;
                    // getDrawable(0) throws Resources.NotFoundException, and a drawable that is
                    // not a bitmap fails the cast. Either case falls back to the default marker
                    // for the same status.
                    try {
                        bitMap = (BitmapDrawable) getDrawable(markerId);
                    } catch (Exception error) {
                        if (Objects.equals(Objects.requireNonNull(devices.get(keyIndex)).getStatus(), "online")) {
                            markerId = getResources().getIdentifier("marker_default_online", "drawable", this.getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(keyIndex)).getStatus(), "unknown")) {
                            markerId = getResources().getIdentifier("marker_default_static", "drawable", this.getPackageName());
                        } else {
                            markerId = getResources().getIdentifier("marker_default_offline", "drawable", this.getPackageName());
                        }
                        bitMap = (BitmapDrawable) getDrawable(markerId);
                    }

                    Bitmap b = null;
                    if (bitMap != null) {
                        b = bitMap.getBitmap();
                    }
                    Bitmap smallMarker = null;
                    if (b != null) {
                        // Every marker icon is scaled to 90 by 90 pixels without filtering.
                        // smallMarker stays null if no bitmap could be read.
                        smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);

                    }



                    // The course, in degrees, becomes the marker's rotation. Because the marker is
                    // flat, the rotation stays relative to the map rather than the screen.
                    float direction = (float) dataMessage.getCourse();

                    // The first time a device is seen, its marker is created at the position and
                    // stored. No trail point is added on that pass.
                    if (currentMarker == null) {
                        currentMarker = map.addMarker(new MarkerOptions()
                                .position(position)
                                .flat(true)
                                .title(Objects.requireNonNull(devices.get(keyIndex)).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .rotation(direction)
                        );
                        markers.put(keyIndex, currentMarker);

                    } else {


                        // Animate marker
                        if (device_id == dataMessage.getDeviceId()) {

                            // Each update to a new point adds a new polyline holding all points so
                            // far. Earlier polylines stay on the map and in polylines.
                            if (polyline != null) {
                                // LatLng.equals compares coordinates, so a device that has not
                                // moved adds no new line.
                                if (!polyline.getPoints().get(polyline.getPoints().size() - 1).equals(position)) {

                                    // options.add changes the shared options and returns them, so
                                    // the new polyline holds every point so far and is drawn over
                                    // the earlier ones.
                                    polyline = map.addPolyline(options.add(position));
                                    polylines.add(polyline);
                                }
                            } else {
                                polyline = map.addPolyline(options.add(position));
                                polylines.add(polyline);

                            }
                        }
                        // The icon, flat flag and title are set again on each update because the
                        // device's status, and so its marker image, can change between polls.
                        MapFragment.animateMarker(position, currentMarker, direction);
                        currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        currentMarker.setFlat(true);
                        currentMarker.setTitle(Objects.requireNonNull(devices.get(keyIndex)).getName());
                    }

                    // The marker's tag holds the device id.
                    currentMarker.setTag(Objects.requireNonNull(devices.get(keyIndex)).getId());

                    // Replaces the stored position with this one, so later reads in this pass use
                    // it.
                    positions.put(keyIndex, dataMessage);

                    // Status rules: online and below 3 after the 1.852 factor means static plus
                    // the elapsed time; otherwise online means moving plus the speed, for example
                    // 5 gives "9.3 km/h". "unknown" and any other status show that word plus the
                    // elapsed time.
                    String status = "";
                    // TextViews
                    if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && speed < 3) {
                        status = getString(R.string.static_txt) + " " + diff;

                    } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online")){
                            status = getString(R.string.moving) + " " + String.format("%.1f", speed) + " km/h";
                    } else {
                        if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                            status = getString(R.string.unknown) + " " + diff;
                        } else {
                            status = getString(R.string.offline) + " " + diff;
                        }
                    }


                    // A position without an address hides the address view. The loading text is
                    // still written to it.
                    TextView address = findViewById(R.id.address);

                    String addressText = "";
                    if(positions.get(keyIndex).getAddress() == null)
                    {
                        addressText = this.getBaseContext().getResources().getString(R.string.app_loading);
                        address.setVisibility(View.GONE);
                    }
                    else
                    {
                        address.setVisibility(View.VISIBLE);
                        addressText = positions.get(keyIndex).getAddress();
                    }


                    // Day-month-year on a 12-hour clock with an AM/PM marker, formatted in the
                    // default locale.
                    SimpleDateFormat sdfr = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
                    Map attributes = Objects.requireNonNull(positions.get(device_id)).getAttributes();
                    // Only a value equal to Boolean true under "blocked" shows the locked icon.
                    // Any other value, or a missing key, shows the unlocked icon.
                    if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                        if (positions.get(device_id).getAttributes().get("blocked").equals(true)){
                            ImageSpan deviceIC = new ImageSpan(getApplicationContext(), R.drawable.ic_bloqueado);
                            deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                        } else {
                            ImageSpan deviceIC = new ImageSpan(getApplicationContext(), R.drawable.ic_desbloqueado);
                            deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                        }

                    } else {
                        ImageSpan deviceIC = new ImageSpan(getApplicationContext(), R.drawable.ic_desbloqueado);
                        deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                    }

                    // Comparing the text form counts both Boolean true and the string "true" as
                    // ignition on. A missing key makes the icon INVISIBLE, which keeps its space
                    // in the layout.
                    if(attributes.containsKey("ignition")){
                        if(Objects.requireNonNull(attributes.get("ignition")).toString().equals("true")) {
                            imgIgnitionStatus.setVisibility(View.VISIBLE);
                            imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on));
                        }else{
                            imgIgnitionStatus.setVisibility(View.VISIBLE);
                            imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off));
                        }
                    }else{
                        imgIgnitionStatus.setVisibility(View.INVISIBLE);
                    }
                    // A "charge" value equal to Boolean true shows the charging icon. Any other
                    // value shows the plain battery icon, and a missing "batteryLevel" shows the
                    // not-charging icon.
                    if(attributes.containsKey("batteryLevel")){
                        if(Boolean.TRUE.equals(attributes.get("charge"))) {
                            imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                        }else{
                            imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                        }
                    }else{
                        imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
                    }
                    // The raw attribute value is shown with a percent sign, for example 85 gives
                    // "85%". A missing level shows "0%".
                    if(attributes.containsKey("batteryLevel")){
                        txtBatteryPercent.setText(attributes.get("batteryLevel") + "%");
                    }else{
                        txtBatteryPercent.setText("0" + "%");
                    }

                    ImageView photo = findViewById(R.id.device_photo);
                    Position trackedPosition = positions.get(device_id);
                    // The speed panel uses the tracked device's stored position with the same
                    // factor and one decimal place. For example, 10 gives "18.5 Km/h", with the
                    // decimal separator taken from the default locale.
                    double speedkm = trackedPosition.getSpeed() * 1.852;
                    TextView name = findViewById(R.id.device_name);
                    name.setText(Objects.requireNonNull(currentMarker.getTitle()));
                    TextView statusDisp = findViewById(R.id.status);
                    statusDisp.setText(status);
                    address.setText(addressText);
                    String speedDisp = String.format("%.1f", speedkm);
                    TextView speedtxt = findViewById(R.id.speedTxt);
                    speedtxt.setText(speedDisp + " Km/h");
                    TextView last_update = findViewById(R.id.last_update);
                    last_update.setText(getString(R.string.last_update)+" : "+ sdfr.format(toDate));

                    // Photo rules: a value longer than 256 characters is decoded as image data on
                    // every draw. A shorter value is treated as a file name and downloaded once
                    // per name. A null or empty value shows the launcher icon.
                    String dadosPhoto = devices.get(device_id).getPhoto();
                    if(dadosPhoto != null) {
                        if (!dadosPhoto.isEmpty()) {
                            if (dadosPhoto.length() > 256) {
                                // GerarIcone.decodeString2Bitmap turns the photo string straight
                                // into a bitmap, so no network request is made for it.
                                photo.setImageBitmap(new GerarIcone().decodeString2Bitmap(getResources(), dadosPhoto));

                            } else if (!dadosPhoto.equals(photo.getTag())) {
                                // The download runs off the UI thread, and any failure is only
                                // printed. The view keeps the name of the photo it shows, which is
                                // not downloaded again.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            SharedPreferences preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);

                                            // The URL joins the "url" value saved in the
                                            // "APP_PREF" preferences, "/photos/devices/" and the
                                            // photo name. getBitmapHttp runs on this background
                                            // thread.
                                            final Bitmap bitmap = tools.getBitmapHttp(preferences.getString("url", null) + "/photos/devices/" + dadosPhoto);
                                            photo.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    photo.setImageBitmap(bitmap);
                                                    photo.setTag(dadosPhoto);
                                                    // Runs on the UI thread through photo.post. The tag
                                                    // makes later draws with the same name skip the
                                                    // download. The device's photo field is replaced by
                                                    // the bitmap's text form until the next fetchInfo
                                                    // puts a fresh Device from the server.
                                                    devices.get(device_id).setPhoto(bitmap.toString());
                                                }
                                            });

                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } else {
                            // não tem foto, usar desenhos
                            photo.setImageResource(R.mipmap.ic_launcher);
                        }
                    }else {
                        // não tem foto, usar desenhos
                        photo.setImageResource(R.mipmap.ic_launcher);
                    }
                    // Closes the loading dialog after the first complete draw.
                    progress.dismiss();

                }
            }

        }
    }

    /**
     * updateTraffic runs first with the toggle as it stands. UpdateMapa and UpdateTraffic then
     * apply the saved configuration, setting both toggles and their icons. Zoom controls are shown
     * and the compass is hidden.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        updateTraffic();
        UpdateMapa();
        UpdateTraffic();
        UiSettings mapUiSettings;
        mapUiSettings = map.getUiSettings();
        mapUiSettings.setZoomControlsEnabled(true);
        mapUiSettings.setCompassEnabled(false);
    }

    /**
     * The toolbar's up arrow closes this screen; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

   /**
    * A cancelled Timer cannot be scheduled again, so each onResume creates a new one instead of
    * reusing the one that onPause cancelled.
    */
   @Override
    protected void onResume(){
        super.onResume();
        // fetchInfo runs at once (delay 0) and after that every 10 000 ms, on the timer's own thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        fetchInfo();
                    }
                }, 0, 10 * 1000
        );
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the polling timer in case the activity is destroyed without onPause having
        // cancelled it.
        timer.cancel();
    }

    /**
     * Stops the polling until onResume starts a new timer. Calling Timer.cancel again in onDestroy
     * has no further effect.
     */
    @Override
    protected void onPause(){
        super.onPause();
        timer.cancel();
    }


    /**
     * Any value of ra_complemento other than "mapa_normal" selects the hybrid map. setChecked only
     * sets the toggle's state and does not trigger its click listener, so updateMapType is not
     * called from here.
     */
    private void UpdateMapa(){
        if (map == null) {
            return;
        }
        if(configuracoes.getRa_complemento().equals("mapa_normal"))
        {
            mapLayer.setChecked(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan mapLayerICd = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(mapLayerICd.getDrawable());

        }
        else
        {
            mapLayer.setChecked(true);
            ImageSpan mapLayerICe = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(mapLayerICe.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Any value of ra_configuracao other than "traffic_off" turns traffic on. The matching toast
     * is shown each time the map becomes ready.
     */
    private void UpdateTraffic(){
        if (map == null) {
            return;
        }
        if(configuracoes.getRa_configuracao().equals("traffic_off"))
        {
            traffic.setChecked(false);
            map.setTrafficEnabled(false);
            Toast.makeText(this,getString(R.string.txt_traffic_off),Toast.LENGTH_SHORT).show();
            ImageSpan trafficICd = new ImageSpan(this, R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(trafficICd.getDrawable());
        }
        else
        {
            traffic.setChecked(true);
            map.setTrafficEnabled(true);
            Toast.makeText(this,getString(R.string.txt_traffic_on),Toast.LENGTH_SHORT).show();
            ImageSpan trafficICe = new ImageSpan(this, R.drawable.traffic_light);
            traffic.setBackgroundDrawable(trafficICe.getDrawable());

        }

    }
}
