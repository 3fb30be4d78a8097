/*
 * Shows tracked devices as markers on a Google map, fed first by a device list from the web
 * service and then by live JSON updates over a WebSocket. onCreate loads the saved map settings
 * and starts a server-attribute fetch. onCreateView wires the toolbar toggles and shows a loading
 * dialog. onMapReady restores the map type and traffic layer, installs the click listeners and
 * opens the socket only after that. Each socket message is handed to the main thread and merged by
 * handleMessage into the shared devices, positions and markers arrays, which moves or creates
 * markers, extends the selected device's track line and refreshes the bottom sheet. device_id and
 * track hold the current selection: a marker click, FocusDevice or onActivityResult sets them, and
 * a map click or resetMap clears them.
 */
package br.inf.gr.grtraccar40.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.AboutActivity;
import br.inf.gr.grtraccar40.Dialog.ChangePassword;
import br.inf.gr.grtraccar40.Dialog.ReportConfigure;
import br.inf.gr.grtraccar40.Dialog.SendDeviceCommand;
import br.inf.gr.grtraccar40.LoginActivity;
import br.inf.gr.grtraccar40.MainApplication;
import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Model.Server;
import br.inf.gr.grtraccar40.Model.Update;
import br.inf.gr.grtraccar40.Model.User;
import br.inf.gr.grtraccar40.R;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;
import br.inf.gr.grtraccar40.StreetViewActivity;
import br.inf.gr.grtraccar40.Util.GerarIcone;
import br.inf.gr.grtraccar40.Util.PermissionUtils;
import br.inf.gr.grtraccar40.Util.Tools;
import br.inf.gr.grtraccar40.WebViewActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Implements OnMapReadyCallback so the getMapAsync call made in onCreateView delivers the map to
 * onMapReady, which is the only place the map field is assigned.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Request code handed to PermissionUtils from onMapReady when fine location has not been
     * granted.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Latest track segment drawn for the selected device. Besides holding a line, a non-null value
     * is what the deselect paths test before they clear the polylines list. handleMessage also
     * compares its last point with each new fix to skip duplicates.
     */
    Polyline polyline;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Used only to turn a long photo string from a device record into a bitmap for the bottom
     * sheet.
     */
    private GerarIcone gerarIcone = new GerarIcone();
    /**
     * Stays null until onMapReady runs; updateTraffic, UpdateMapa, UpdateTraffic and updateMapType
     * all check it first.
     */
    private GoogleMap map;
    /**
     * The socket whose callbacks still count. Listener callbacks compare their own socket with
     * this field and ignore themselves when it differs, so a socket replaced or closed by
     * closeWebSocket never raises the retry dialog.
     */
    private WebSocket webSocket;
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that builds the
     * fragment. Socket messages reach handleMessage through it, which keeps map and view access on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Parses each socket text frame into an Update holding optional device and position lists.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Every known device keyed by its id, filled from the REST device list and from socket
     * updates. handleMessage drops positions whose device id has no entry here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest position per device id. It is stored only after that device's marker has been created
     * or moved.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id. The share and direction buttons read the selected device's marker
     * from here, so they need a selected device that already has a marker.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();
    /**
     * Every marker in creation order. resetMap and the first-placement step in handleMessage build
     * the camera bounds from this list, and its emptiness decides whether resetMap does anything.
     */
    private List<Marker> markersList = new ArrayList<>();
    /**
     * Shown at the end of onCreateView. It is dismissed by the first socket message, by
     * moveCamera, by a connection failure, or when a position is processed.
     */
    private ProgressDialog progress;
    /**
     * Id of the selected device, where 0 means none. updateBottomSheetContent does nothing at 0,
     * and the street view button shows a selection prompt instead.
     */
    private long device_id;
    private Tools tools = new Tools();
    private View bottomSheet;
    /**
     * Accumulated track points for the selected device. Each options.add call mutates this same
     * object, so every polyline added from it holds the whole path since the last reset. A marker
     * click, a map click and resetMap replace it with an empty, 10 pixel, geodesic line in the
     * primary colour.
     */
    private PolylineOptions options;
    private ImageView ivAddressView;
    private BottomSheetBehavior behavior;
    /**
     * Drawable id chosen for the marker of the position currently being processed in
     * handleMessage. getIdentifier yields 0 when no drawable has the built name.
     */
    private int customIcon;
    private LocalBroadcastManager broadcastManager;
    private TextView txtBatteryPercent;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    private View dialogView;
    private ChangePassword changePassword;
    private ReportConfigure reportConfigure;
    private FragmentTransaction fragmentTransaction;
    private ConfigRepository configRepository;
    private ToggleButton deviceStopResume;
    private ImageView imgIgnitionStatus;
    private ImageView imgBatteryStatus;
    private SendDeviceCommand sendDeviceCommandGPRS;
    Location current = new Location("");
    /**
     * Every segment added for the current track. The deselect paths remove them all at once,
     * because each update adds a new polyline instead of extending the old one.
     */
    List<Polyline> polylines = new ArrayList<>();
    private ToggleButton routes;
    private ToggleButton share;
    /**
     * True while a device is selected. handleMessage then recentres the camera on that device for
     * every incoming position.
     */
    private Boolean track = false;

    /**
     * Persisted settings record. Its ra_configuracao value holds the traffic state as traffic_on
     * or traffic_off, and ra_complemento holds the map type as mapa_normal or mapa_hybrid.
     */
    private ConfigModel configuracoes;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu, prepares the local broadcast manager used in onStart, loads
        // saved settings and starts the server-attribute fetch.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        configRepository = new ConfigRepository(getContext());
        // Loaded here, before the view and the map exist, so that onMapReady can restore the saved
        // map type and traffic state through UpdateMapa and UpdateTraffic.
        configuracoes = configRepository.GetConfig("configuracoes");
        // Fetches the server record in the background. Its only lasting effect is copying one UI
        // attribute into shared preferences.
        new AsyncTaskServer().execute();

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Read-only session users get no change-password item. Everyone else sees it, with the
        // visibility set explicitly either way.
        inflater.inflate(R.menu.main, menu);
        User user = ((MainApplication) this.getActivity().getApplication()).getSessionUser();
        MenuItem changePasswordItem = menu.findItem(R.id.change_password);
        if(user.getReadonly()){
            changePasswordItem.setVisible(false);
        } else {
            changePasswordItem.setVisible(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Looks up the toolbar toggles, requests the map asynchronously, sets the button images,
        // wires the click handlers, shows the loading dialog and hides the bottom sheet until a
        // device is selected.
        View dashboardView = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = dashboardView.findViewById(R.id.layer_traffic);
        mapLayer = dashboardView.findViewById(R.id.map_layer);
        ToggleButton resetMap = dashboardView.findViewById(R.id.reset_map);
        deviceStopResume = dashboardView.findViewById(R.id.device_info);
        ToggleButton streetView = dashboardView.findViewById(R.id.street_view);
        ToggleButton direction = dashboardView.findViewById(R.id.direction);
        share = dashboardView.findViewById(R.id.share);
        routes = dashboardView.findViewById(R.id.device_routes);
        imgIgnitionStatus = dashboardView.findViewById(R.id.imgIgnitionStatus);
        imgBatteryStatus = dashboardView.findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = dashboardView.findViewById(R.id.txtBatteryPercent);
        ivAddressView = dashboardView.findViewById(R.id.ivAddress);
        // The map is a child fragment declared in the layout. If it is not found, onMapReady never
        // runs, so neither the map nor the socket is ever created.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        dialogView = inflater.inflate(R.layout.view_settings, null);
        // Each ImageSpan here only loads a drawable resource to use as a toggle background. The
        // traffic and satellite images are swapped again once the saved state is applied in
        // onMapReady.
        ImageSpan trafficIC = new ImageSpan(getContext(), R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(trafficIC.getDrawable());
        ImageSpan mapLayerIC = new ImageSpan(getContext(), R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(mapLayerIC.getDrawable());
        ImageSpan resetMapIC = new ImageSpan(getContext(), R.drawable.refresh);
        resetMap.setBackgroundDrawable(resetMapIC.getDrawable());
        ImageSpan deviceStop = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
        deviceStopResume.setBackgroundDrawable(deviceStop.getDrawable());
        ImageSpan dirIC = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(dirIC.getDrawable());
        ImageSpan shareIC = new ImageSpan(getContext(), R.drawable.ic_menu_share);
        share.setBackgroundDrawable(shareIC.getDrawable());
        ImageSpan streetIC = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(streetIC.getDrawable());
        ImageSpan routesIC = new ImageSpan(getContext(), R.drawable.ic_report_icon);
        routes.setBackgroundDrawable(routesIC.getDrawable());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection, a modal dialog asks the user to pick a device first.
                // Otherwise the selected device's stored position is sent to the street view
                // screen as text extras named latitude and longitude.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    // The selected device always has a stored position here, because every
                    // selection path reads or checks positions before setting device_id.
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }
            }
        });


        deviceStopResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the command dialog for the selected device, passing the id as a string
                // under deviceID. With nothing selected this is the string 0. It goes through the
                // platform fragment manager, not the support one.
                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                sendDeviceCommandGPRS = new SendDeviceCommand();
                sendDeviceCommandGPRS.setArguments(args);
                sendDeviceCommandGPRS.show(fragmentTransaction, "sendDeviceCommand_tag");


            }
        });

        routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the report setup dialog, passing the same deviceID string argument as the
                // command button.
                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(args);
                reportConfigure.show(fragmentTransaction, "Report_Configure");


            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends plain text built by tools.CompartilharRota from the marker's current
                // coordinates and the device's name and contact, through the system share chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        tools.CompartilharRota(markers.get(device_id).getPosition().latitude,
                                markers.get(device_id).getPosition().longitude,
                                devices.get(device_id).getName(),devices.get(device_id).getContact()));

                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });


        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Google Maps directions URI with api=1 and the marker position as
                // destination, for example -23.5,-46.6. The empty path segment only adds a
                // trailing slash after dir. ACTION_VIEW then lets any maps app or browser open it.
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination",
                                markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);
                startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
            }
        });

        resetMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection and fits every marker into view.
                resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between normal and hybrid tiles and persists the choice.
                updateMapType();
            }
        });

        // The dialog can be cancelled by the user, and is shown right away so the wait covers both
        // map loading and the first socket data.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();
        bottomSheet = dashboardView.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        // Peeks 200 pixels when collapsed and can be hidden. It starts hidden and is expanded only
        // when a device is selected.
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        LinearLayout bannerContainer = dashboardView.findViewById(R.id.banner_container);
        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies and persists the traffic layer from the toggle's new checked state.
                updateTraffic();
            }
        });
        return dashboardView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item returns true so the host activity does not process it again. Unknown
        // ids fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.change_password:
                Bundle args = new Bundle();
                // Opens the password dialog with an empty argument bundle through the platform
                // fragment manager.
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(args);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;

            case R.id.web_view:
                intent = new Intent(getContext(), WebViewActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_logout:
                // Logging out clears the saved authenticated flag and password. The socket is
                // closed before the activity finishes, so its listener sees a different socket and
                // shows no retry dialog. The application service is removed before the login
                // screen starts.
                SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", 0);
                preferences.edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                closeWebSocket();
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));

                return true;
            case R.id.action_about:
                intent = new Intent(getContext(), AboutActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_suporte:
                SharedPreferences preferences1 = this.getActivity().getSharedPreferences("APP_PREF", 0);
                // Builds a chat link from a phone number and a message taken from string
                // resources, followed by the app name and the saved server url.
                // Tools.TrocaCaracteresEspeciais prepares that text for the query string.
                String url = "https://api.whatsapp.com/send?phone=" + getString(R.string.num_telefone_whatsapp) + "&text=" + Tools.TrocaCaracteresEspeciais(getString(R.string.mensagem_whatsapp) + " " + getString(R.string.app_name) + "\n" + preferences1.getString("url", null));
                Intent zap = new Intent(Intent.ACTION_VIEW);
                zap.setData(Uri.parse(url));
                startActivity(zap);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles the traffic toggle after the click has already flipped its checked state. With no
     * map, a toast is shown and nothing changes. Otherwise the layer, the toast, the icon and the
     * saved value all follow the new state, and the record is written through configRepository
     * right away.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
            configuracoes.setRa_configuracao("traffic_on");
            configRepository.Atualizar(configuracoes);
        } else {
            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
            configuracoes.setRa_configuracao("traffic_off");
            configRepository.Atualizar(configuracoes);
        }
    }

    /**
     * Restores the saved map type at map-ready time. Only the exact value mapa_normal gives normal
     * tiles, and any other stored value checks the toggle and selects hybrid.
     */
    private void UpdateMapa() {

        if (map == null) {
            return;
        }
        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        } else {
            mapLayer.setChecked(true);
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        }
    }

    /**
     * Restores the saved traffic layer at map-ready time. Only the exact value traffic_off turns
     * it off, and anything else turns it on. A toast announces the restored state every time the
     * map becomes ready.
     */
    private void UpdateTraffic() {
        if (map == null) {
            return;
        }
        if (configuracoes.getRa_configuracao().equals("traffic_off")) {
            traffic.setChecked(false);
            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());

        } else {
            traffic.setChecked(true);
            map.setTrafficEnabled(true);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());

        }
    }

    /**
     * Returns false and tells the user the map is not ready while onMapReady has not run yet.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checked means hybrid and is saved as mapa_hybrid, unchecked means normal and is saved as
     * mapa_normal. These are the values UpdateMapa reads back. Unlike the traffic toggle, it
     * returns silently when the map is missing.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            configuracoes.setRa_complemento("mapa_hybrid");
            configRepository.Atualizar(configuracoes);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            configuracoes.setRa_complemento("mapa_normal");
            configRepository.Atualizar(configuracoes);
        }
    }

    /**
     * Keeps the current zoom and recentres on the device's stored position. handleMessage calls it
     * while tracking. Both branches dismiss the loading dialog, and the branch with no positions
     * at all shows a No Data toast instead of moving.
     */
    private void moveCamera(long device_id) {
        if (!positions.isEmpty()) {
            Position position = positions.get(device_id);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = position != null ?
                    new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).
                            zoom(zoom).build() : null;
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), "No Data", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }
    /**
     * Public entry for selecting a device from outside the fragment. It does nothing unless a
     * position is already stored for the id. Otherwise it sets the selection and tracking, fills
     * and expands the bottom sheet, and jumps to zoom 18 on that position.
     */
    public void FocusDevice(long device_id){
        Position p = positions.get(device_id);
        Log.e("Position",String.valueOf(positions.size()));
        if (p != null) {
            this.device_id = device_id;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(p.getLatitude(), p.getLongitude())).zoom(18).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for a successful result of the device picker's request code. A missing id
        // extra gives 0, and the selection then changes only if a position is stored under that
        // key. The rest mirrors FocusDevice.
        if (requestCode == DevicesFragment.REQUEST_DEVICE && resultCode == DevicesFragment.RESULT_SUCCESS) {
            long device_id = data.getLongExtra(DevicesFragment.EXTRA_DEVICE_ID, 0);
            Position p = positions.get(device_id);
            if (p != null) {
                this.device_id = device_id;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(p.getLatitude(), p.getLongitude())).zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Saved map type and traffic are applied first, then UI settings and listeners. The socket
        // is opened last, so handleMessage never runs against a null map.
        map = googleMap;
        UpdateMapa();
        UpdateTraffic();
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(false);
        // The my-location layer and button are enabled only when fine location is already granted.
        // Otherwise permission is requested from the host activity.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            uiSettings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker click starts a fresh, empty track for the newly selected device. The id
                // comes from the tag that handleMessage sets on every marker. Returning true
                // consumes the event, which is why the info window is shown and the camera moved
                // to zoom 14 explicitly here.
                options = new PolylineOptions().width(10).color(getResources().getColor(R.color.colorPrimary)).geodesic(true);
                device_id = (Long) marker.getTag();
                track = true;
                marker.showInfoWindow();
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).zoom(14).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                return true;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map clears the selection and tracking, resets the track points and
                // removes every drawn segment. The polyline field still refers to the removed line
                // afterwards, so the next duplicate check compares against its last point. Finally
                // the bottom sheet is hidden.
                device_id = 0;
                track = false;
                options = new PolylineOptions().width(10).color(getResources().getColor(R.color.colorPrimary)).geodesic(true);
                if(polyline != null) {
                    for (Polyline polyline : polylines) {
                        polyline.remove();
                    }
                    polylines.clear();
                }
                if (polyline != null) {
                    polyline.remove();
                }
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // Started only after the map exists, because the service callback animates the camera and
        // handleMessage adds markers.
        createWebSocket();
    }

    private void resetMap() {
        // With no markers there are no bounds to fit, so only a toast is shown. Otherwise the
        // selection and tracks are cleared as in a map click, and the camera is framed on every
        // marker with 200 pixels of padding.
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            options = new PolylineOptions().width(10).color(getResources().getColor(R.color.colorPrimary)).geodesic(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            if(polyline != null){
                for (Polyline polyline : polylines) {
                    polyline.remove();
                }
                polylines.clear();
            }

            if (polyline != null ) {
                polyline.remove();
            }

            LatLngBounds.Builder bldr = new LatLngBounds.Builder();
            for (Marker m : markersList) {
                bldr.include(m.getPosition());
            }

            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    bldr.build(), 200);

            // The camera move waits for the map-loaded callback. This setter replaces any loaded
            // callback registered earlier by handleMessage, so only this framing is kept.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });
            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }


    private void updateBottomSheetContent() {

        // Requires both devices and positions to hold the selected id, since every value below is
        // read from them without checks.
        if (device_id != 0) {

            TextView name = bottomSheet.findViewById(R.id.device_name);
            // Converts the reported speed from knots to km/h with the factor 1.852. For example,
            // 10 knots gives 18.52, which is displayed as 18.5.
            double speed = positions.get(device_id).getSpeed() * 1.852;
            Date currentTime = new Date();
            Date prevTime = positions.get(device_id).getFixTime();

            // Splits the time since the last fix into days, hours, minutes and seconds. For
            // example, 93,784,000 ms gives DD=1, then HH=(93,784,000-86,400,000)/3,600,000=2, then
            // MM=(7,384,000-7,200,000)/60,000=3, and SS=93,784 mod 60=4. A fix time ahead of the
            // device clock makes every part negative.
            long diff = currentTime.getTime() - prevTime.getTime();
            long DD = (int) (diff / (1000 * 60 * 60 * 24));
            long HH = (int) ((diff - (1000 * 60 * 60 * 24 * DD)) / (1000 * 60 * 60));
            long MM = (int) ((diff - (1000 * 60 * 60 * 24 * DD) - (1000 * 60 * 60 * HH)) / (1000 * 60));
            long SS = (int) (diff / 1000) % 60;
            String day = Long.toString(DD);
            String hour = Long.toString(HH);
            String minute = Long.toString(MM);
            String sec = Long.toString(SS);
            String status_time;

            // Leading zero units are omitted. Zero days with nonzero hours gives something like
            // 2hr 3min 4sec, zero days and hours give 3min 4sec, and any day count includes every
            // unit, as in 1days 2hr 3min 4sec.
            if (DD == 0 && HH != 0) {
                status_time = hour + "hr " + minute + "min " + sec + "sec " ;
            } else if (DD == 0) {
                status_time = minute + "min " + sec + "sec " ;
            } else {
                status_time = day + "days " + hour + "hr " + minute + "min " + sec + "sec " ;
            }
            String status;

            // Online below 3 km/h counts as stopped and gets yellow with the elapsed time. Online
            // at 3 km/h or more is moving and gets green with the speed instead of the time.
            // Unknown gets yellow, and every other status, including null, is shown as offline in
            // red.
            if (Objects.equals(devices.get(device_id).getStatus(), "online") && speed < 3.0) {
                status = getString(R.string.static_txt) + " " + status_time;
                name.setBackgroundColor(getResources().getColor(R.color.yellow));
            } else if (Objects.equals(devices.get(device_id).getStatus(), "online")) {
                status = getString(R.string.moving) + " " + String.format("%.1f", speed) + " km/h";
                name.setBackgroundColor(getResources().getColor(R.color.green));
            } else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                status = getString(R.string.unknown) + " " + status_time;
                name.setBackgroundColor(getResources().getColor(R.color.yellow));
            } else {
                status = getString(R.string.offline) + " " + status_time;
                name.setBackgroundColor(getResources().getColor(R.color.red));
            }
            String connectionError = getString(R.string.not_connected);

            TextView address = bottomSheet.findViewById(R.id.address);


            // A null address hides the address row and its icon. The fallback text assigned here
            // is still written into the hidden row further down.
            if (positions.get(device_id).getAddress() == null) {
                address.setVisibility(View.GONE);
                connectionError = getString(R.string.address_not_found);
                ivAddressView.setVisibility(View.GONE);
            } else {
                ivAddressView.setVisibility(View.VISIBLE);
                address.setVisibility(View.VISIBLE);
                connectionError = positions.get(device_id).getAddress();
            }

            String display = String.format("%.1f", speed);
            Map<String, Object> attributes = positions.get(device_id).getAttributes();

            // Only a blocked attribute equal to Boolean true selects the locked icon. A repeat of
            // this check after the text fields overrides the icon, using a different unlocked
            // drawable when the key is absent.
            if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                    ImageSpan deviceIC = new ImageSpan(getContext(), R.drawable.ic_bloqueado);
                    deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                } else {
                    ImageSpan deviceIC = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
                    deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                }
            } else {
                ImageSpan deviceIC = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
                deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
            }

            // Compares the attribute's string form, so both a Boolean true and the text true show
            // ignition on. Without the key the icon is hidden but still takes up space.
            if (attributes.containsKey("ignition"))
                if (attributes.get("ignition").toString().equals("true")) {
                    imgIgnitionStatus.setVisibility(View.VISIBLE);
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on));
                } else {
                    imgIgnitionStatus.setVisibility(View.VISIBLE);
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off));
                }
            else {
                imgIgnitionStatus.setVisibility(View.INVISIBLE);
            }

            // The charging icon needs charge to be exactly Boolean true. The percentage text is
            // the raw batteryLevel value followed by %, and 0% when the key is absent.
            if (attributes.containsKey("batteryLevel")) {
                if (Boolean.TRUE.equals(attributes.get("charge"))) {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                } else {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                }

            } else {
                imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
            }
            if (attributes.containsKey("batteryLevel")) {
                txtBatteryPercent.setText(attributes.get("batteryLevel") + "%");
            } else {
                txtBatteryPercent.setText("0%");
            }

            ImageView device_photo = bottomSheet.findViewById(R.id.device_photo);
            String dadosPhoto = devices.get(device_id).getPhoto();
            // Writes the name, status line, address or fallback text, formatted fix time and
            // one-decimal speed into the sheet.
            name.setText(devices.get(device_id).getName());
            ((TextView) bottomSheet.findViewById(R.id.status)).setText(status);
            ((TextView) bottomSheet.findViewById(R.id.address)).setText(connectionError);
            ((TextView) bottomSheet.findViewById(R.id.last_update)).setText(getString(R.string.last_update) + " : " + tools.FormataData(prevTime));
            ((TextView) bottomSheet.findViewById(R.id.speedTxt)).setText(display + " Km/h");

            if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                    ImageSpan deviceIC = new ImageSpan(getContext(), R.drawable.ic_bloqueado);
                    deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                } else {
                    ImageSpan deviceIC = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
                    deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
                }
            } else {
                ImageSpan deviceIC = new ImageSpan(getContext(), R.drawable.ic_desbloqueado_cz);
                deviceStopResume.setBackgroundDrawable(deviceIC.getDrawable());
            }

            // A null or empty photo value shows the launcher icon. A value longer than 256
            // characters is decoded in place, and a shorter one is loaded from the server.
            if (dadosPhoto != null) {
                if (!dadosPhoto.isEmpty()) {
                    // Long values hold the encoded image itself, short ones a file name on the server
                    if (dadosPhoto.length() > 256) {
                        device_photo.setImageBitmap(gerarIcone.decodeString2Bitmap(getResources(), dadosPhoto));
                    } else {
                        // Fetched on a separate thread because network access on the main thread
                        // is not allowed. The bitmap is applied through device_photo.post, which
                        // runs on the view's thread. Any failure, including a bad name, falls back
                        // to the launcher icon.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", 0);
                                    // The path is the saved server url followed by
                                    // /photos/devices/ and the photo value.
                                    final Bitmap bitmap = Tools.getBitmapHttp(preferences.getString("url", null) + "/photos/devices/" + dadosPhoto);
                                    device_photo.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            device_photo.setImageBitmap(bitmap);
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    device_photo.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            device_photo.setImageResource(R.mipmap.ic_launcher);
                                        }
                                    });
                                }

                            }

                        }).start();
                    }

                } else {
                    device_photo.setImageResource(R.mipmap.ic_launcher);

                }
            } else {
                device_photo.setImageResource(R.mipmap.ic_launcher);
            }
        }
    }

    /**
     * Merges one socket update into the shared state. Devices are added or replaced first, so
     * positions in the same message can refer to them. Each position of a known device then gets
     * an icon, a created or moved marker, a longer track when it belongs to the selection, a
     * stored position and a refreshed bottom sheet. Positions of unknown device ids are dropped.
     */
    private void handleMessage(String json) throws IOException {
        Update update = objectMapper.readValue(json, Update.class);
        if (update != null) {
            if (update.devices != null) {
                for (Device device: update.devices) {
                    devices.put(device.getId(), device);
                }
            }
            if (update.positions != null) {
                for (Position position : update.positions) {

                        // While tracking, the camera is recentred before the new position is
                        // stored, so it goes to the selected device's previous fix. A stored
                        // latitude of exactly 0 skips the move.
                        if (track && positions.get(device_id).getLatitude() != 0) {
                            moveCamera(device_id);
                        }

                    long deviceId = position.getDeviceId();
                    if (devices.containsKey(deviceId)) {

                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        Marker marker = markers.get(deviceId);
                        Marker markerTitle = markersTitle.get(deviceId);

                        Date currentTime = new Date();

                        Date prevTime = position.getFixTime();
                        long diff = currentTime.getTime() - prevTime.getTime();
                        int DD = (int) (diff / (1000 * 60 * 60 * 24));
                        int HH = (int) ((diff - (1000L * 60 * 60 * 24 * DD)) / (1000 * 60 * 60));
                        int MM = (int) ((diff - (1000L * 60 * 60 * 24 * DD) - (1000L * 60 * 60 * HH)) / (1000 * 60));
                        int SS = (int) (diff / 1000) % 60;

                        // Looks up a drawable named marker_ followed by the device category and
                        // then _online, _static for unknown status, or _offline for anything else.
                        // getResources needs the fragment attached, so a detached fragment keeps
                        // the icon id from the previous position.
                        if (this.isAdded()) {
                            if (Objects.equals(devices.get(deviceId).getStatus(), "online")) {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online", "drawable", getContext().getPackageName());
                            } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                            } else {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                            }

                        }
                        BitmapDrawable bitmapDrawable;
                        // A missing drawable, where the id is 0, throws from getDrawable, and so
                        // does a drawable that is not a BitmapDrawable. Either case retries with
                        // the same status suffix on the default category.
                        try {
                            bitmapDrawable = (BitmapDrawable) getContext().getDrawable(customIcon);
                        } catch (Exception ex) {
                            if (Objects.equals(devices.get(deviceId).getStatus(), "online")) {
                                customIcon = getResources().getIdentifier("marker_default_online", "drawable", getContext().getPackageName());

                            } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                                customIcon = getResources().getIdentifier("marker_default_static", "drawable", getContext().getPackageName());
                            } else {
                                customIcon = getResources().getIdentifier("marker_default_offline", "drawable", getContext().getPackageName());
                            }
                            bitmapDrawable = (BitmapDrawable) getContext().getDrawable(customIcon);
                        }

                        Bitmap b = null;
                        if (bitmapDrawable != null) {
                            b = bitmapDrawable.getBitmap();
                        }
                        Bitmap smallMarker = null;

                        if (b != null) {
                            // Scales the marker image to 90 by 90 pixels without filtering. A null
                            // bitmap is passed on to the icon factory as it is.
                            smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);
                        }
                        float course = (float) position.getCourse();
                        // The first position of a device creates a flat marker rotated to its
                        // course and adds it to both marker collections. The map-loaded callback
                        // is then replaced with a camera fit over all markers, so during the
                        // initial batch only the bounds of the last added marker count.
                        if (marker == null) {
                            marker = map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .flat(true)
                                    .title(devices.get(deviceId).getName())
                                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                    .rotation(course));
                            markers.put(deviceId, marker);
                            markersList.add(marker);
                            LatLngBounds.Builder bldr = new LatLngBounds.Builder();
                            for (Marker m : markersList) {
                                bldr.include(m.getPosition());
                            }

                            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                                    bldr.build(), 200);

                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    map.animateCamera(cu);
                                }
                            });
                        } else {

                                // Only the selected device's track grows. A new segment is added
                                // when the fix differs from the previous segment's last point, and
                                // because options accumulates, each segment holds the whole path
                                // so far. The first point after a reset always adds a one-point
                                // segment.
                                if (device_id == position.getDeviceId()) {
                                    if (polyline != null) {
                                        if (!polyline.getPoints().get(polyline.getPoints().size() - 1).equals(latLng)) {
                                            polyline = map.addPolyline(options.add(latLng));
                                            polylines.add(polyline);
                                        }

                                    } else {
                                        polyline = map.addPolyline(options.add(latLng));
                                        polylines.add(polyline);

                                    }
                                }

                                // Existing markers glide to the new position over one second,
                                // while the icon, title and flat flag are refreshed immediately.
                                animateMarker(latLng, marker, course);
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                                marker.setTitle(devices.get(deviceId).getName());
                                marker.setFlat(true);
                            }
                            // Reapplied on every update. The marker click listener reads this tag
                            // back to know which device was tapped.
                            marker.setTag(devices.get(deviceId).getId());

                        // Stored after the marker work, so moveCamera and the bottom sheet see
                        // this fix from here on. The sheet refresh does nothing without a
                        // selection.
                        positions.put(deviceId, position);
                        updateBottomSheetContent();
                        progress.dismiss();
                    }
                }
            }
        }
    }


    private void createWebSocket() {
        // Does nothing when the fragment is detached, which also covers the posted retry path.
        if (!isAdded()) {
            return;
        }
        // The service arrives asynchronously with its HTTP client, Retrofit instance and API
        // wrapper. The order is: camera to the user's default view, fetch the device list, then
        // open the socket. The socket is opened only after the list arrives, so early positions
        // already have their devices.
        MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                User user = application.getSessionUser();
                // Animates to the session user's stored latitude, longitude and zoom before any
                // device data exists.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        user.getLatitude(), user.getLongitude()),
                        user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {

                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        // Null entries in the list are skipped. An empty or missing body still
                        // opens the socket.
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if(device != null)
                                devices.put(device.getId(), device);
                            }
                        }

                        // The old socket is dropped before the new one is assigned, so any late
                        // callback from it fails the identity check and is ignored.
                        closeWebSocket();
                        // The socket endpoint is the Retrofit base url followed by api/socket,
                        // opened with the same OkHttp client.
                        Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                            }

                            @Override
                            public void onFailure(WebSocket webSocket, @NonNull Throwable t, Response response) {
                                super.onFailure(webSocket, t, response);
                                // Only failures of the current socket raise the retry dialog.
                                // Sockets replaced or closed by closeWebSocket are ignored.
                                if (webSocket != MapFragment.this.webSocket) {
                                    return;
                                }
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                            @Override
                            public void onMessage(@NonNull WebSocket webSocket, @NonNull final String text) {
                                super.onMessage(webSocket, text);
                                // Called on an OkHttp thread. The first message ends the loading
                                // dialog, and the JSON is posted to the handler so that
                                // handleMessage touches the map and views only on the fragment's
                                // thread.
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment may be detached between receipt and
                                        // execution, and handleMessage needs its resources and
                                        // context.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            // A frame that cannot be parsed is logged and skipped,
                                            // and later frames are still processed.
                                            Log.e("error",String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                                super.onClosed(webSocket, code, reason);
                                // A normal close of the current socket is treated like a failure
                                // and offers a retry.
                                if (webSocket != MapFragment.this.webSocket) {
                                    return;
                                }
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // When the service cannot be obtained, the loading dialog is closed and a retry is
                // offered.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });
    }

    /**
     * Re-runs createWebSocket through the handler and shows the loading dialog again. The Retry
     * button also shows it, so it is requested twice.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    @Override
    public void onStart() {
        // Announces a login on the local broadcast bus and listens for notification token events
        // while the fragment is started. The registration is undone in onStop.
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(DevicesFragment.EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(DevicesFragment.EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Receives a notification token, adds it to the session user's comma-separated
     * notificationTokens attribute when it is not there yet, and then sends the whole user record
     * as JSON in a PUT to the server's users endpoint. The PUT happens whether or not the token
     * was added.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(DevicesFragment.KEY_TOKEN);
            User usuario = ((MainApplication) getActivity().getApplication()).getSessionUser();

            if (usuario != null) {
                if (usuario.getAttributes() != null) {
                    Map<String, Object> attributes = usuario.getAttributes();
                    // The stored list is split on commas with any surrounding whitespace. With a
                    // stored value of "a, b" and token c, the new value becomes "a, b,c". A
                    // missing key reads as the text null, so the token becomes the only value.
                    if (Arrays.asList(String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*")).contains(token) == false) {
                        if (attributes.containsKey("notificationTokens")) {
                            if (!attributes.get("notificationTokens").equals(token)) {
                                String resultado = attributes.get("notificationTokens") + "," + token;
                                attributes.put("notificationTokens", resultado);
                            }
                        } else {
                            attributes.put("notificationTokens", token);
                        }
                    }
                    JSONObject attributesJson = new JSONObject();

                    // JSONObject.wrap turns nested maps, collections and arrays into JSON types,
                    // so the attribute map is sent as a nested object.
                    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                        String key = entry.getKey();
                        Objects.requireNonNull(key, "key == null");
                        try {
                            attributesJson.put(key, JSONObject.wrap(entry.getValue()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    JSONObject userJson = new JSONObject();
                    try {
                        userJson.put("id", usuario.getId());
                        userJson.put("name", usuario.getName());
                        userJson.put("email", usuario.getEmail());
                        userJson.put("attributes", attributesJson);
                        userJson.put("login", usuario.getLogin());
                        userJson.put("phone", usuario.getPhone());
                        userJson.put("readonly", usuario.getReadonly());
                        userJson.put("administrator", usuario.getAdministrator());
                        // org.json removes a key that is put with a null value, so map, and any
                        // other field whose object getter returns null, is left out of the body.
                        userJson.put("map", null);
                        userJson.put("latitude", usuario.getLatitude());
                        userJson.put("longitude", usuario.getLongitude());
                        userJson.put("zoom", usuario.getZoom());
                        userJson.put("twelveHourFormat", usuario.getTwelveHourFormat());
                        userJson.put("coordinateFormat", usuario.getCoordinateFormat());
                        userJson.put("disabled", usuario.isDisabled());
                        userJson.put("expirationTime", usuario.getExpirationTime());
                        userJson.put("deviceLimit", usuario.getDeviceLimit());
                        userJson.put("userLimit", usuario.getUserLimit());
                        userJson.put("deviceReadonly", usuario.isDeviceReadonly());
                        userJson.put("token", usuario.getToken());
                        userJson.put("limitCommands", usuario.isLimitCommands());
                        userJson.put("poiLayer", usuario.getPoiLayer());
                        userJson.put("password", usuario.getPassword());
                        userJson.put("telegram", usuario.getTelegram());
                        userJson.put("cpf", usuario.getCpf());
                        userJson.put("photo", usuario.getPhoto());
                        userJson.put("instagram",usuario.getInstagram());
                        userJson.put("whatsapp",usuario.getWhatsapp());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Uses a new client with default settings, separate from the application's
                    // client. Authentication is basic, built from the email and password saved in
                    // shared preferences.
                    OkHttpClient client = new OkHttpClient();
                    SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", 0);
                    // The target is the saved server url followed by /api/users/ and the user id.
                    String url = preferences.getString("url", null) + "/api/users/" + usuario.getId();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(userJson.toString(), JSON);
                    String credential = Credentials.basic(preferences.getString("email", null), preferences.getString("password", null));
                    Request requestOut = new Request.Builder().url(url).put(body).header("Authorization", credential).build();
                    client.newCall(requestOut).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            // The response body is read and discarded, and failures are only
                            // printed. The local attribute map keeps the token either way.
                            try {
                                String s = response.body().string();
                            } catch (IOException e) {
                                System.out.println("Exception caught" + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            System.out.println("Failed" + e.getMessage());
                        }
                    });
                }
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the socket here also silences its listener, so no retry dialog appears after the
        // fragment is gone.
        closeWebSocket();
    }

    /** Closes the current socket; its listener raises no retry dialog for a socket closed here. */
    private void closeWebSocket() {
        // The field is cleared before cancel, so any callback the cancel triggers already sees a
        // different socket in the listener's identity check.
        WebSocket closed = webSocket;
        webSocket = null;
        if (closed != null) {
            closed.cancel();
        }
    }


    /**
     * Posts to the main looper because callers include OkHttp callback threads. It returns when
     * the fragment is detached, and it dismisses any previous alert and the loading dialog so only
     * one prompt shows. Close only dismisses, while Retry opens a new socket.
     */
    private void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Reuses the builder created in onCreateView, so each call replaces its message
                // and buttons before a new alert is created.
                builder.setMessage(R.string.internet_connection_lost)
                        .setCancelable(false)
                        .setNegativeButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                if (alert != null) {
                    alert.show();
                }
            }
        });
    }

    /**
     * Moves a marker to the new position over one second at constant speed, turning it toward the
     * new course along the shorter direction. Each frame sets both position and rotation from the
     * same elapsed fraction. Exceptions during a frame are ignored, and a null marker skips the
     * animation.
     */
    public static void animateMarker(final LatLng toPosition, final Marker marker, final float course) {
        if (marker != null) {


            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

            valueAnimator.setDuration(1000); // duration 1 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, course));
                    } catch (Exception ex) {
                    }
                }
            });
            valueAnimator.start();
        }

    }


    /**
     * Interpolates an angle in degrees along the shorter turn and returns it within 0 to 360. For
     * start 350 and end 10, the offset is (−340+360) mod 360 = 20, so the turn is clockwise, and
     * at fraction 0.5 the result is (10+350+360) mod 360 = 0. For start 10 and end 350 the offset
     * 340 exceeds 180, so the rotation is −20.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        // The added 360 keeps the value positive before the remainder, since Java's % keeps the
        // sign of a negative left operand. Inputs in 0 to 360 give an offset between −360 and 360.
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        // Because the rotation lies between −180 and 180, the raw result stays above −360, so
        // adding 360 again makes the final remainder non-negative.
        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }


    /**
     * Strategy for blending two coordinates at a fraction from 0 to 1. animateMarker uses the
     * linear variant.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is blended linearly. For a from 10 and b at 20, fraction 0.25 gives
                // 12.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // For a at 170 and b at −170, the delta −340 becomes 20, so fraction 0.5 gives
                    // 180. The LatLng constructor then normalizes longitudes past 180 back into
                    // range.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Reads the server record through the web service. Only the ui.hidePositionAttributes
     * attribute is used, and it is copied into shared preferences under ui_hide.
     */
    private class AsyncTaskServer extends AsyncTask<String, String, Server> {

        /**
         * Filled later, inside the request callback. doInBackground returns it right after
         * enqueuing the request, and onPostExecute does nothing with the value it receives.
         */
        Server item = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Server doInBackground(String... urls) {

            // Runs on the task's worker thread. It only starts an asynchronous service lookup and
            // an enqueued request, and both callbacks run later.
            MainApplication application = (MainApplication) getActivity().getApplication();
            application.getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                    service.getServer().enqueue(new WebServiceCallback<Server>(getActivity().getApplicationContext()) {
                        @Override
                        public void onSuccess(retrofit2.Response<Server> response) {
                            if (response.body() != null) {
                                item = response.body();
                                Map<String, Object> attributes = item.getAttributes();

                                // The attribute value is stored as its string form. When the
                                // server has no such attribute, the existing saved value is left
                                // unchanged.
                                if (attributes.containsKey("ui.hidePositionAttributes")) {
                                    SharedPreferences shared = getActivity().getSharedPreferences("APP_PREF", 0);
                                    shared.edit()
                                            .putString("ui_hide", attributes.get("ui.hidePositionAttributes").toString())
                                            .apply();
                                }

                            }
                        }
                    });
                }

                @Override
                public boolean onFailure() {
                    // A failed service lookup here also closes the map's loading dialog.
                    progress.dismiss();
                    return false;
                }
            });

            return item;
        }

        @Override
        protected void onPostExecute(Server c) {
            super.onPostExecute(c);

        }
    }
}
