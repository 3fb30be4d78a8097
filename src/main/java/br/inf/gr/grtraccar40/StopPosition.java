/*
 * Shows on a map the single position where a trip stop began, identified by a device id and a
 * position id from the starting intent. onCreate reads the extras, shows a progress dialog and
 * requests the map. onMapReady stores the map and only then asks the web service for that
 * position, because drawMarker draws on it. drawMarker places a scaled marker with speed, fix time
 * and address in a custom info window, centres the camera, dismisses the dialog, and only then
 * wires the street-view button to the marker's coordinates. A toggle switches between normal and
 * hybrid map types, and open builds the intent with the extras onCreate expects.
 */
package br.inf.gr.grtraccar40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.Model.Position;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class StopPosition extends AppCompatActivity implements OnMapReadyCallback {
    public String startFrom,endTo,devicesName;
    public String start;
    private long deviceId;
    /**
     * Position id from the "posId" extra, passed to fetchPosition once the map is ready.
     */
    private long pos;
    private ProgressDialog progress;
    private GoogleMap map;
    private ToggleButton streetView, mapLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_position);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        streetView = findViewById(R.id.street_view);
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.street_view);
        // The toggles show images as backgrounds. satellite_d is the unchecked image, matching the
        // normal map type the map starts with.
        streetView.setBackgroundDrawable(imageSpan.getDrawable());

        mapLayer = findViewById(R.id.map_layer);
        ImageSpan imageSpanMapLayer = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(imageSpanMapLayer.getDrawable());

        // Long.parseLong needs both "device_Id" and "posId" present as decimal numbers, or
        // onCreate throws NumberFormatException. open supplies both.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");
        pos = Long.parseLong(getIntent().getStringExtra("posId"));

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // drawMarker uses map, so the request starts in onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        // Without the fragment, onMapReady never runs, so no position is requested and the dialog
        // stays until the user cancels it.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapType();
            }
        });
    }

    private void updateMapType() {
        // Clicks made before onMapReady leave the map type unchanged.
        if (map == null) {
            return;
        }
        // A checked toggle selects hybrid with the satellite_e image; an unchecked toggle selects
        // normal with satellite_d.
        if (mapLayer.isChecked()) {
            ImageSpan imageSpan = new ImageSpan(getApplicationContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(getApplicationContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        // Starting the request here guarantees map is set when drawMarker runs.
        fetchPosition(deviceId,pos);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });
    }

    public void fetchPosition(final long deviceId, final long posId) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(@NonNull OkHttpClient client, @NonNull Retrofit retrofit, @NonNull WebService webService) {
                // Each non-null position gets its own marker. The camera and the street-view
                // button end up on the last one.
                webService.getPositions(deviceId, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(@NonNull Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position item : response.body()) {
                                if (item != null) {
                                    drawMarker(item);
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

    public void drawMarker(@NonNull Position position) {
        double speed = position.getSpeed();
        // knots to km/h
        double speedKmh = speed * 1.852;

        Map<String, Object> attrs = position.getAttributes();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        String address = position.getAddress();
        // A position without a resolved address shows the loading text in its place.
        if (address == null) {
            address = getString(R.string.app_loading);
        }

        double lati = position.getLatitude();
        double longi = position.getLongitude();

        Drawable circle = getResources().getDrawable(R.drawable.event_marker);
        // The cast requires event_marker to be a bitmap drawable.
        Bitmap myLogo = ((BitmapDrawable) circle).getBitmap();

        int height = 80;
        int width = 80;
        // Scales to 80 by 80 pixels regardless of screen density, without filtering.
        Bitmap smallMarker = Bitmap.createScaledBitmap(myLogo, width, height, false);

        String descStatus = getString(R.string.speed) +": " + String.format("%.1f",speedKmh) + " km/h" +
                "\n" + getString(R.string.last_update) +": " + simpleDateFormat.format(position.getFixTime()) +
                "\n" + getString(R.string.address) +": " + address;

        // The title and three-line snippet are read back by the info window adapter below.
        map.addMarker(new MarkerOptions()
                .position(new LatLng(lati, longi))
                .title(devicesName)
                .snippet(descStatus)
                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        // Centres on the stop at zoom level 14 without animation.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // getInfoWindow always returns a view, so the map uses it for the whole window, and the
        // null from getInfoContents is never consulted.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Inflated without a parent. view_info must contain the title and details text
                // views.
                View v = getLayoutInflater().inflate(R.layout.view_info, null);
                ((TextView) v.findViewById(R.id.title)).setText(marker.getTitle());
                ((TextView) v.findViewById(R.id.details)).setText(marker.getSnippet());
                return v;
            }

            @Override
            public View getInfoContents(@NonNull Marker marker) {
                return null;
            }
        });

        // Dismissed only after a marker is drawn. A failed or empty response leaves the dialog up
        // until it is cancelled.
        progress.dismiss();
        // The listener is attached only here, so the street-view button does nothing before a
        // position is drawn. Coordinates are passed as strings.
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent streetV = new Intent(getApplicationContext(), StreetViewActivity.class);
                streetV.putExtra("latitude", String.valueOf(lati));
                streetV.putExtra("longitude", String.valueOf(longi));
                startActivity(streetV);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishes the activity and also runs the back action, so the up arrow behaves like
            // back.
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the stop of a trip screen's marker, whose tag is the position id where the stop began.
     * Other markers have no tag and open nothing.
     */
    static void open(Activity from, Marker marker, long deviceId, String name, String startFrom, String endTo) {
        // An untagged marker opens nothing.
        if (marker.getTag() == null) {
            return;
        }
        Intent intent = new Intent(from, StopPosition.class);
        // These extra keys must match the ones onCreate reads. posId is the tag's text, which
        // onCreate parses as a long, so the tag must print as a whole number.
        intent.putExtra("device_Id", String.valueOf(deviceId));
        intent.putExtra("posId", String.valueOf(marker.getTag()));
        intent.putExtra("name", name);
        intent.putExtra("startTimeMap", startFrom);
        intent.putExtra("endTimeMap", endTo);
        from.startActivity(intent);
    }
}
