/*
 * Shows one device's trip over a time range on a Google map, using the device id, name and range
 * strings from the launching intent. Nothing is requested until the map exists. The route report
 * then draws start and end markers and a black polyline, centres the camera on the start and
 * closes the loading dialog, or leaves the screen when it holds no points. Each event and each
 * stop leads to its own position request, whose answer becomes a marker with a multi-line snippet
 * shown by a custom info window. The network callbacks share fields such as map, routeSet, address
 * and popupEvent, and the map type follows the saved settings and a toggle button.
 */
package br.inf.gr.grtraccar40;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Model.Report.DeviceEvent;
import br.inf.gr.grtraccar40.Model.Report.Route;
import br.inf.gr.grtraccar40.Model.Report.Stops;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;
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
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Registers itself with the map fragment in onCreate, so onMapReady receives the map that every
 * drawing method uses.
 */
public class DrawTripStatic extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Start of the route, set from the first route point in fetchRoute; being static, it is shared
     * by every instance of this screen, as is POINT_B for the last point.
     */
    private static LatLng POINT_A;
    /**
     * Applied to server speeds before they are shown with a km/h suffix in drawMarker, fetchRoute
     * and worker; e.g. 20 × 1.852 = 37.04, shown as "37.0 km/h". fetchStopPosition reads speed
     * without it.
     */
    private final double factor = 1.852d;
    private static LatLng POINT_B;
    /**
     * Route coordinates in report order, created in onCreate, appended to in fetchRoute and handed
     * whole to the polyline.
     */
    ArrayList<LatLng> points;
    /**
     * Created on the first route response and cleared on later ones.
     */
    private List<LatLng> routePath;
    /**
     * Markers that worker creates, in creation order.
     */
    List<Marker> markersList = new ArrayList<>();
    private long deviceId;
    /**
     * Route report body; fetchRoute sets it and worker reads it by index, so worker depends on
     * fetchRoute having stored a non-null list.
     */
    private List<Route> routeSet;
    private List<DeviceEvent> eventSet;
    /**
     * Address of the last route point, or the address_not_found text, written in fetchRoute and
     * shown in worker's popups; drawMarker and fetchStopPosition use locals of the same name
     * instead.
     */
    private String address;
    /**
     * Pixel size that every marker icon is scaled to: 55 wide by 64 high.
     */
    private int height = 64;
    private int width = 55;

    /**
     * Raw range strings from the intent, passed unchanged to the route, event and stop requests
     * and to StopPosition.open.
     */
    public String startFrom, endTo;
    /**
     * Snippet most recently built by drawMarker or fetchRoute; fetchRoute reuses it for the start
     * and then the end marker, and each marker keeps the text it was given.
     */
    private String popupEvent;
    AlertDialog.Builder builder;

    private UiSettings mUiSettings;
    private GoogleMap map;
    /**
     * Moving marker per device id for worker: its first run adds the marker and later runs update
     * it.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    private ConfigRepository configRepository;
    /**
     * Settings saved under the key "configuracoes"; UpdateMapa picks the map type from them.
     */
    private ConfigModel configuracoes;
    public String devicesName;
    /**
     * Map-type toggle; checked means satellite or hybrid imagery, unchecked the normal map.
     */
    ToggleButton mapLayer;
    private Tools tools = new Tools();
    /**
     * Loading dialog, built in onCreate and dismissed only in fetchRoute's success handler, on
     * both of its branches.
     */
    private Dialog dialogProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_trip_static_map);
        points = new ArrayList<>();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        configRepository = new ConfigRepository(this);
        // Loaded here, before the map exists, because UpdateMapa reads it as soon as onMapReady
        // runs.
        configuracoes = configRepository.GetConfig("configuracoes");
        mapLayer = findViewById(R.id.map_layer);
        ImageSpan imgMapLayer = new ImageSpan(this, R.drawable.satellite_d);
        Drawable drawable = imgMapLayer.getDrawable();
        mapLayer.setBackgroundDrawable(drawable);
        // The intent must carry "device_Id" as a decimal string; Long.parseLong throws
        // NumberFormatException on null or non-numeric text.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");

        //Progress
        dialogProgress = new Tools().DialogEspera(dialogProgress, this, getString(R.string.app_loading));
        // The activity is the callback, so the fetches started in onMapReady wait for this
        // asynchronous call.
        SupportMapFragment mapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        mapView.getMapAsync(this);

        // A ToggleButton flips its checked state before calling the click listener, so
        // updateMapType sees the new state.
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });
    }

    /**
     * Asks the application for the web service, requests this device's events in the range, and
     * starts a separate position request per event; markers appear in the order those answers
     * arrive, not in event order.
     */
    private void fetchEvent(final long deviceId, final String startFrom, final String endTo){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback(){
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                // getEvent takes an array of device ids, so the single id is wrapped in a
                // one-element array.
                webService.getEvent(new long[]{deviceId},startFrom,endTo).enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()){
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        eventSet = response.body();
                        // A null body draws nothing; eventSet keeps whatever the last response
                        // held.
                        if(eventSet != null){
                            for(int i=0;i<eventSet.size();i++){
                                // The event's own device and position ids choose the position to
                                // fetch; this local deviceId shadows the method parameter.
                                final long deviceId = eventSet.get(i).getDeviceId();
                                final long positionId = eventSet.get(i).getPositionId();
                                final String type = eventSet.get(i).getType();
                                fetchPosition(deviceId,positionId,type);
                            }
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }


    /**
     * Requests the device's stops in the range and, for each non-null stop, fetches its position
     * together with the stop's duration so fetchStopPosition can place a stop marker.
     */
    private void fetchStops(final long deviceId,final String startFrom, final String endTo){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback(){

            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getStops(deviceId,startFrom,endTo).enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()){
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        if(response.body() != null){
                            for(Stops stops : response.body()){
                                if(stops != null){
                                    final long positionId = stops.getPositionId();
                                    final long duration = stops.getDuration();
                                    fetchStopPosition(deviceId,positionId,duration);
                                }
                            }
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Fetches the position behind one event and draws each non-null position returned, labelled
     * with the event type.
     */
    public void fetchPosition(final long deviceId, final long positionId, final String type){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback(){
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId,positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()){
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        // The body is iterated without a null check, unlike fetchEvent and
                        // fetchStops.
                        for(Position position : response.body()){
                            if(position != null){
                                drawMarker(position,type);
                            }
                        }

                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Places one marker per non-null position returned for a stop, at its coordinates and course,
     * with the stop duration, fix time and address in the snippet.
     */
    public void fetchStopPosition( final long deviceId,final long positionId,final long duration ){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback(){

            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId,positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()){
                    @Override
                    public void onSuccess(Response<List<Position>> response) {

                        for(Position position : response.body()){
                            if(position != null){
                                final double speed = position.getSpeed();
                                Map attributes = position.getAttributes();
                                Date hoje = new Date();
                                Date fixTime = position.getFixTime();
                                // Age of the fix in milliseconds, split below into days, hours,
                                // minutes and seconds by peeling off each unit in turn; e.g.
                                // 90,061,000 gives 1 day, 1 hour, 1 minute and 1 second.
                                long diff = hoje.getTime() - fixTime.getTime();

                                int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
                                diff -= diffDays * (24L * 60 * 60 * 1000);
                                int diffHours = (int) (diff / (60 * 60 * 1000));
                                diff -= diffHours * (60 * 60 * 1000);
                                int diffMinutes = (int) (diff / (60 * 1000));
                                diff -= diffMinutes * (60 * 1000);
                                int diffSeconds = (int) (diff / (1000)) % 60;
                                String diasdiff = Long.toString(diffDays);
                                String horasdiff = Long.toString(diffHours);
                                String minutosdiff = Long.toString(diffMinutes);
                                String segundosdiff = Long.toString(diffSeconds);

                                // Under a day but at least an hour old, the seconds text is
                                // cleared.
                                if (diffDays == 0 && diffHours != 0) {
                                    segundosdiff = "";
                                }
                                // Under an hour old, the seconds text becomes a fixed phrase and
                                // the hours and minutes texts are cleared.
                                if (diffDays == 0 && diffHours == 0){
                                    segundosdiff = "Alguns Instantes";
                                    minutosdiff = "";
                                    horasdiff = "";
                                }
                                String address;
                                // Positions with no address yet show the loading text instead.
                                if (position.getAddress() == null) {
                                    address = getString(R.string.app_loading);
                                } else {
                                    address = position.getAddress();
                                }
                                final double latitude = position.getLatitude();
                                final double longitude = position.getLongitude();
                                final float rotation = (float) position.getCourse();
                                // Icon is scaled to width × height without filtering.
                                final Bitmap icon = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.event_marker)).getBitmap(),width,height,false);

                                // Duration is in milliseconds: whole hours, then the minutes left
                                // over; e.g. 5,400,000 gives "1hr 30Min", and 90,000,000 gives
                                // "25hr 0Min" because hours do not roll into days.
                                final String vt = duration/(60 * 60 * 1000)+"hr";
                                final String vm = duration%(3600 * 1000) / (60 * 1000)+"Min";
                                final String evento = getString(R.string.event);
                                final String vtduration = getString(R.string.duration);
                                final String dtduration = vt +" "+ vm;
                                // Fixed text, not taken from string resources.
                                final String titleevent = "Vehicle Stopped";
                                String descromstop = evento+": "+titleevent +'\n'+vtduration+": "+dtduration+'\n';
                                final String lastTimestamp = tools.FormataData(position.getFixTime());
                                final String tvaddress = getString(R.string.address);
                                final String tvLastReport = getString(R.string.last_update);
                                String lastreport =tvLastReport+": "+lastTimestamp+'\n';

                                // Four lines: event, duration, last update and address.
                                final String snippet = descromstop + lastreport + tvaddress + ": " + address;
                                // The tag holds the stop's position id; only markers from this
                                // method get a tag, and the info-window click handler receives the
                                // marker with it.
                                map.addMarker(new MarkerOptions()
                                        .position(new LatLng(latitude,longitude))
                                        .title(devicesName)
                                        .snippet(snippet)
                                        .rotation(rotation)
                                        .icon(BitmapDescriptorFactory.fromBitmap(icon))).setTag(positionId);
                            }

                        }

                    }
                });
            }

            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Builds an event marker for one position: speed is converted, then the label follows the
     * event type. Only "alarm", "ignitionOn" and "ignitionOff" add a marker; any other type adds
     * none but still reinstalls the info window adapter below.
     */
    public void drawMarker(Position position, String type){
        final double speed = position.getSpeed() * factor;
        Map attributes = position.getAttributes();
        String address;
        // A missing address shows the loading text.
        if (position.getAddress() == null) {
            address = getString(R.string.app_loading);
        } else {
            address = position.getAddress();
        }
        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();
        final float rotation = (float) position.getCourse();
        final Bitmap icon = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.event_marker)).getBitmap(),width,height,false);

        if ( type.equals("alarm") ){
            // Appends the position's "alarm" attribute value to the alarm label.
            final String alarm = getString(R.string.alarm) + " " + attributes.get("alarm");
            final String evento = getString(R.string.event)+": "+alarm;
            final String velocidade = getString(R.string.speed);
            // One decimal, formatted with the default locale, so the decimal separator can be a
            // comma.
            final String dtvelocidade = String.format("%.1f", speed) + " km/h";

            final String lastTimestamp = tools.FormataData(position.getFixTime());

            final String tvaddress = getString(R.string.address);

            final String tvLastReport = getString(R.string.last_update);

            String speedDescription =evento+'\n'+velocidade+": "+dtvelocidade+'\n';

            String atrsTimeDescription = tvLastReport+": "+lastTimestamp+'\n';

            // Three lines: event and speed, last update, then address.
            final String snippet = speedDescription+atrsTimeDescription + tvaddress + ": " + address;
            // Kept in popupEvent as the latest snippet; the marker has its own copy.
            this.popupEvent = snippet;
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude,longitude))
                    .title(devicesName)
                    .snippet(snippet)
                    .rotation(rotation)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));

        }else if ( type.equals("ignitionOn") ){

            final String Ignicao = getString(R.string.ignition_on);
            final String evento = getString(R.string.event)+": "+Ignicao;
            final String velocidade = getString(R.string.speed);
            final String dtvelocidade = String.format("%.1f", speed) + " km/h";
            final String lastTimestamp = tools.FormataData(position.getFixTime());
            final String tvaddress = getString(R.string.address);
            final String tvLastReport = getString(R.string.last_update);

            String speedDescription =evento+'\n'+velocidade+": "+dtvelocidade+'\n';

            String atrsTimeDescription = tvLastReport+": "+lastTimestamp+'\n';

            final String snippet = speedDescription+atrsTimeDescription + tvaddress + ": " + address;
            this.popupEvent = snippet;
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude,longitude))
                    .title(devicesName)
                    .snippet(snippet)
                    .rotation(rotation)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));

        }else if ( type.equals("ignitionOff") ){

            final String desligada = getString(R.string.ignition_off);
            final String evento = getString(R.string.event)+": "+desligada;
            final String velocidade = getString(R.string.speed);
            final String dtvelocidade =  String.format("%.1f", speed) + " km/h";

            final String lastTimestamp = tools.FormataData(position.getFixTime());
            final String tvaddress = getString(R.string.address);

            final String tvLastReport = getString(R.string.last_update);

            String speedDescription =evento+'\n'+velocidade+": "+dtvelocidade+'\n';

            String atrsTimeDescription = tvLastReport+": "+lastTimestamp+'\n';

            final String snippet = speedDescription+atrsTimeDescription + tvaddress + ": " + address;
            this.popupEvent = snippet;
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude,longitude))
                    .title(devicesName)
                    .snippet(snippet)
                    .rotation(rotation)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));

        }

        // The map holds a single adapter, so each call replaces the previous one, and it applies
        // to every marker on the map, including route and stop markers. Because getInfoWindow
        // returns a full view with title and snippet, getInfoContents is not consulted.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.view_info,null);
                TextView title = view.findViewById(R.id.title);
                title.setText(marker.getTitle());
                TextView details = view.findViewById(R.id.details);
                details.setText(marker.getSnippet());
                return view;
            }
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

    }


    /**
     * Fetches the route points for the range. On a non-empty list it marks the start and end,
     * centres on the start, stores the last point's address in address, draws the polyline and
     * closes the loading dialog; on an empty list it closes the dialog, shows a toast and finishes
     * the activity.
     */
    private void fetchRoute(final long deviceId ,final String startFrom, final String endTo ){
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback(){

            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getRoute(deviceId, startFrom, endTo).enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()){
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        routeSet = response.body();

                        // Created on the first response and cleared on later ones, so it never
                        // carries points between responses.
                        if (routePath == null) {
                            routePath = new ArrayList<>();
                        } else {
                            routePath.clear();
                        }
                        if (!routeSet.isEmpty()) {
                            final double lStartPointLat = routeSet.get(0).getLatitude();
                            final double lStartPointLon = routeSet.get(0).getLongitude();
                            // Index of the last point; with a single point, start and end markers
                            // land on the same spot.
                            final Integer end = routeSet.size() - 1;

                            final double FinalPointLat = routeSet.get(end).getLatitude();
                            final double FinalPointLon = routeSet.get(end).getLongitude();

                            final Bitmap P1 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.start)).getBitmap(),width,height,false);
                            final Bitmap P2 = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.stop)).getBitmap(),width,height,false);
                            // Start marker text: speed converted to km/h, fix time and address of
                            // point 0.
                            popupEvent =  getString(R.string.event)+": "+ getString(R.string.speed)+": "+String.format("%.1f", routeSet.get(0).getSpeed() * factor) + " km/h" +'\n'+getString(R.string.last_update)+": "+tools.FormataData(routeSet.get(0).getFixTime())+'\n'+getString(R.string.address)+": "+routeSet.get(0).getAddress();

                            POINT_A = new LatLng(lStartPointLat, lStartPointLon);
                            map.addMarker(new MarkerOptions()
                                    .position(POINT_A)
                                    .title(getString(R.string.start_point))
                                    .snippet(popupEvent)
                                    .icon(BitmapDescriptorFactory.fromBitmap(P1))
                            );
                            // Centres the view on the start at zoom 14 before the end marker is
                            // added.
                            MoveCamera(POINT_A);
                            POINT_B = new LatLng(FinalPointLat, FinalPointLon);
                            // Rebuilt for the last point after the start marker has already taken
                            // the earlier text.
                            popupEvent =  getString(R.string.event)+": "+ getString(R.string.speed)+": "+String.format("%.1f", routeSet.get(end).getSpeed() * factor) + " km/h" +'\n'+getString(R.string.last_update)+": "+tools.FormataData(routeSet.get(end).getFixTime())+'\n'+getString(R.string.address)+": "+routeSet.get(end).getAddress();
                            map.addMarker(new MarkerOptions()
                                    .position(POINT_B)
                                    .title(getString(R.string.stop_point))
                                    .snippet(popupEvent)
                                    .icon(BitmapDescriptorFactory.fromBitmap(P2))
                            );

                            PolylineOptions rectOptions = new PolylineOptions()
                                    .width(5)
                                    .color(Color.BLACK);
                            for (int i = 0; i < routeSet.size(); i++) {
                                final double NextPointLat = routeSet.get(i).getLatitude();
                                final double NextPointLon = routeSet.get(i).getLongitude();
                                final double course = routeSet.get(i).getCourse();
                                points.add(new LatLng(NextPointLat, NextPointLon));

                                // True for every index except 0, unless the route has one point;
                                // so with 3 points, indexes 1 and 2 write address and the value
                                // left is point 2's, the route's last address.
                                if (i != 0 || (i == routeSet.size() - 1)) {
                                    if (routeSet.get(i).getAddress() == null) {

                                        address = getString(R.string.address_not_found);
                                    } else {
                                        address = routeSet.get(i).getAddress();
                                    }
                                }
                            }

                            // All collected points go into one polyline in report order.
                            rectOptions.addAll(points);
                            map.addPolyline(rectOptions);
                            // The route is shown: the wait is over.
                            dialogProgress.dismiss();

                        } else {

                            // Empty route: the dialog must be closed before finish so it does not
                            // outlive the activity.
                            dialogProgress.dismiss();
                            Toast.makeText(getBaseContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }


    /**
     * Runs once the map fragment has its map. Until this point map is null, and UpdateMapa and
     * updateMapType return without doing anything; the requests that draw on it start here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else, because MoveCamera, drawMarker and the fetch callbacks draw
        // through this field.
        map = googleMap;
        mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        // Default button icon; UpdateMapa swaps it when the saved setting asks for hybrid.
        ImageSpan imgMapLayer = new ImageSpan(this, R.drawable.satellite_d);
        Drawable drawable = imgMapLayer.getDrawable();
        mapLayer.setBackgroundDrawable(drawable);
        // Applies the saved map type now that map is set.
        UpdateMapa();

        // These three requests run independently and can finish in any order. Every callback adds
        // markers through map, so they start once onMapReady has set the field.
        fetchRoute(deviceId,startFrom,endTo);
        fetchEvent(deviceId,startFrom,endTo);
        fetchStops(deviceId,startFrom,endTo);

        // A stop marker's info window opens that stop on its own screen.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Hands over the clicked marker with the device, name and range; only stop markers
                // carry a tag.
                StopPosition.open(DrawTripStatic.this, marker, deviceId, devicesName, startFrom, endTo);
            }
        });
        // Runs once the map has finished loading and turns the traffic layer off.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the runtime for a garbage collection as the screen closes.
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a three-line popup: speed with one decimal and km/h, last update time, and address;
     * e.g. 36.04 gives "36.0 km/h" on the first line.
     */
    private String getPopUp(double SpeedKm, String dateTime, String address) {
        String resultado = "";
        String Speed = getBaseContext().getResources().getString(R.string.speed) + ": " + String.format("%.1f", SpeedKm) + " km/h";
        String lastReport = getBaseContext().getResources().getString(R.string.last_update);
        String addressLabel = getBaseContext().getResources().getString(R.string.address);
        resultado = Speed + "\n" + lastReport + ": " + dateTime + "\n" + addressLabel + ": " + address;
        return resultado;
    }

    /**
     * Jumps without animation to the point at zoom 14; map must already be set.
     */
    private void MoveCamera(LatLng Ponto) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(Ponto)
                .zoom(14)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Sets the map type and the toggle from the saved settings, doing nothing before the map
     * exists.
     */
    private void UpdateMapa() {
        if (map == null)
            return;
        // Only the exact value "mapa_normal" selects the normal map with the toggle off; any other
        // value gives hybrid with the toggle on.
        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imgtravelsTrip = new ImageSpan(this, R.drawable.satellite_d);
            Drawable drawableTrip = imgtravelsTrip.getDrawable();
            mapLayer.setBackgroundDrawable(drawableTrip);

        } else {
            mapLayer.setChecked(true);
            ImageSpan imgtravelsTrip = new ImageSpan(this, R.drawable.satellite_e);
            Drawable drawabletravelsTrip = imgtravelsTrip.getDrawable();
            mapLayer.setBackgroundDrawable(drawabletravelsTrip);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Applies the toggle's new state: checked gives satellite, here without road labels, unlike
     * the hybrid chosen by UpdateMapa; unchecked gives the normal map.
     */
    private void updateMapType() {
        if (map == null)
            return;
        if (mapLayer.isChecked()) {
            ImageSpan imgSpan = new ImageSpan(this, R.drawable.satellite_e);
            Drawable drawable = imgSpan.getDrawable();
            mapLayer.setBackgroundDrawable(drawable);
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imgSpan = new ImageSpan(this, R.drawable.satellite_d);
            Drawable drawable = imgSpan.getDrawable();
            mapLayer.setBackgroundDrawable(drawable);
        }

    }

    /**
     * Each run handles one route point, reading position, course and speed from routeSet and
     * showing them on a single moving marker for the device.
     */
    private final Runnable worker = new Runnable() {
        // Index of the next route point; it persists across runs and is never reset.
        private int i = 0;

        @Override
        public void run() {
            final float rotation = (float) routeSet.get(i).getCourse();
            final double latitude = routeSet.get(i).getLatitude();
            final double longitude = routeSet.get(i).getLongitude();
            final Map attrs = routeSet.get(i).getAttributes();
            final double velocidade = routeSet.get(i).getSpeed();
            // Converts knots to km/h.
            double speed = (velocidade * factor);


            // UI Localization ( Marcador Popup )
            Date hoje = new Date();
            Date postionDate =  routeSet.get(i).getFixTime();

            long diff = hoje.getTime() - postionDate.getTime();

            // Same day, hour, minute and second split as in fetchStopPosition; e.g. 3,725,000 ms
            // is 0 days, 1 hour, 2 minutes, 5 seconds.
            int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
            diff -= diffDays * (24L * 60 * 60 * 1000);
            int diffHours = (int) (diff / (60 * 60 * 1000));
            diff -= diffHours * (60 * 60 * 1000);
            int diffMinutes = (int) (diff / (60 * 1000));
            diff -= diffMinutes * (60 * 1000);
            int diffSeconds = (int) (diff / (1000)) % 60;
            String diasdiff = Long.toString(diffDays);
            String horasdiff = Long.toString(diffHours);
            String minutosdiff = Long.toString(diffMinutes);
            String segundosdiff = Long.toString(diffSeconds);

            if (diffDays == 0 && diffHours != 0) {
                segundosdiff = "";
            }
            if (diffDays == 0 && diffHours == 0){
                segundosdiff = "Alguns Instantes";
                minutosdiff = "";
                horasdiff = "";
            }
            // fim ( Info marcador)

            if (++i < routeSet.size()) {
                // Arrow icon, scaled to the same width × height as the other markers.
                Bitmap iconAnimation = ((BitmapDrawable) getResources().getDrawable(R.drawable.arrow)).getBitmap();
                iconAnimation = Bitmap.createScaledBitmap(iconAnimation, width, height, false);
                final LatLng ponto = new LatLng(latitude, longitude);

                // Looked up by device id so one marker represents the device across all runs.
                final Marker deviceMarker = markers.get(deviceId);
                if (deviceMarker == null) {
                    // First run: a flat marker, rotated to the point's course, at the current
                    // point.
                    Marker marker = map.addMarker(new MarkerOptions()
                            .title(devicesName)
                            .position(ponto)
                            .flat(true)
                            .snippet(getPopUp(routeSet.get(i).getSpeed() * factor, tools.FormataData(routeSet.get(i).getFixTime()), address))
                            .icon(BitmapDescriptorFactory.fromBitmap(iconAnimation))
                            .rotation(rotation));

                    markersList.add(marker);
                    markers.put(deviceId, marker);

                } else {
                    // Later runs refresh the icon, flat flag, title and snippet of the existing
                    // marker.
                    deviceMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconAnimation));
                    deviceMarker.setFlat(true);
                    deviceMarker.setTitle(devicesName);
                    deviceMarker.setSnippet(getPopUp(speed, tools.FormataData(routeSet.get(i).getFixTime()), address));
                }


                // Reinstalls the same title-and-snippet info window used by drawMarker, replacing
                // whichever adapter the map held.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        View view = getLayoutInflater().inflate(R.layout.view_info, null);
                        TextView title = view.findViewById(R.id.title);
                        title.setText(marker.getTitle());
                        TextView details = view.findViewById(R.id.details);
                        details.setText(marker.getSnippet());
                        return view;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

            }
        }
    };

}
