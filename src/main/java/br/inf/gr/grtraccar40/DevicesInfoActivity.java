/*
 * Shows live details for one device, chosen by the "deviceId" extra, and refreshes them every 5
 * seconds until the screen is destroyed. Each refresh runs as a chain: fetchInfo asks for all
 * devices, displayInfo keeps only the matching one and fills the header fields, and then it calls
 * fetchPos for that device's latest position, which displayPos turns into the attribute table,
 * coordinates, heading, odometer and address. A progress dialog shown in onCreate is dismissed by
 * the first success or failure on either request. All network work goes through the application's
 * asynchronous service callback.
 */
package br.inf.gr.grtraccar40;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.Dialog.SendDeviceCommand;
import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Util.GenericMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {

    private TextView deviceCharge, OdoMeter;
    private TableLayout deviceAttrTable;
    private double course;

    private String cDirection, device_id;

    /**
     * Cache of every device from the latest list, keyed by id; each refresh puts the same ids
     * again, which replaces the older entries.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();

    private TableRow batteryLvl, satLevel;
    private TextView satStatus;

    SharedPreferences preferences;
    private FragmentTransaction fragmentTransaction;
    private SendDeviceCommand sendDeviceCommand;

    /**
     * Position id taken from the matched device; displayInfo sets it and then passes it at once to
     * fetchPos.
     */
    private long posId;
    private ProgressDialog progress;
    /**
     * Created on the thread that builds the activity, which is the main thread, so the posted
     * refreshes and their view updates run there.
     */
    private final Handler handler = new Handler();

    public long totalStopDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_content);

        //************Initialize layout items*************
        deviceAttrTable = findViewById(R.id.deviceAttr);

        // displayPos reads the "ui_hide" key from this store to decide which attribute rows to
        // leave out.
        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);

        OdoMeter = findViewById(R.id.txtOdometer);

        Button SendCmd = findViewById(R.id.send_command);

        //*************************************************

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Kept as a string, so displayInfo compares it with each device id turned to text, for
        // example "42" against 42.
        device_id = getIntent().getStringExtra("deviceId");

        // Cancelable, so the user can close it before any data arrives; otherwise the first fetch
        // result or failure dismisses it.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // The command button is made visible only for users that are not read-only. Otherwise it
        // keeps the visibility set in the layout. The user is known once the session is open.
        final MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Runs only once the session is available, so the button can appear shortly after
                // the screen opens.
                if (!application.getSessionUser().getReadonly()) {
                    SendCmd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
        //listeners
        Button send_command = findViewById(R.id.send_command);
        send_command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle send = new Bundle();
                send.putString("deviceID", device_id);
                // A new transaction and dialog are made on each click, because show commits the
                // transaction it is given and that transaction can't be used again.
                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(send);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        // The first load runs at once, and the repeating runnable below takes over 5 seconds
        // later.
        fetchInfo();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable posts itself again before fetching, so refreshes repeat every 5
                // seconds after the first delayed one, until onDestroy removes it.
                handler.postDelayed(this, 5000);
                fetchInfo();
            }
        }, 5000);
    }

    /**
     * Asks for the whole device list rather than one device; displayInfo discards every device
     * whose id is not device_id. On failure it only dismisses the progress dialog.
     */
    public void fetchInfo() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) {
                                    // For the matching device this starts fetchPos, so each
                                    // refresh makes one position request.
                                    displayInfo(device);
                                    devices.put(device.getId(), device);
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
     * Fetches positions for device id, limited by position posid; the service call takes the
     * device id first and the position id second, the reverse of this method's parameters.
     */
    public void fetchPos(long posid, long id) {

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                service.getPositions(id, posid).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null) {
                                    // displayPos clears and rebuilds the whole table, so if
                                    // several positions come back, only the last one stays on
                                    // screen.
                                    displayPos(position);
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
     * Fills the header only when the device's id matches device_id, then chains to the position
     * request for that device's current position.
     */
    public void displayInfo(final Device device) {
        final long devId = device.getId();
        if (device_id.equals(String.valueOf(devId))) {
            TextView txtStatus = findViewById(R.id.txtDeviceStatus);

            String deviceModel = device.getModel(), status = GenericMethod.capitalize(device.getStatus()),
                    phoneNo = device.getPhone();
            final Date lastUpdate = device.getLastUpdate();

            posId = device.getPositionId();

            fetchPos(posId, devId);
            setTitle(device.getName());

            // hh with a gives a 12-hour clock, so 14:07:09 shows as 02:07:09 PM. Day comes before
            // month. A device that never reported has no last update and shows none.
            SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            ((TextView) findViewById(R.id.txtDeviceModel)).setText(deviceModel);
            // Text color follows the raw status: "online" is green, "offline" yellow, and any
            // other value, such as "unknown", red. The shown text is the capitalized form.
            if (device.getStatus().equals("online")) {
                txtStatus.setTextColor(getResources().getColor(R.color.green));
            } else if (device.getStatus().equals("offline")) {
                txtStatus.setTextColor(getResources().getColor(R.color.yellow));
            } else {
                txtStatus.setTextColor(getResources().getColor(R.color.red));
            }
            txtStatus.setText(status);
            ((TextView) findViewById(R.id.txtSimNumber)).setText(phoneNo);
            ((TextView) findViewById(R.id.txtLastUpdate)).setText(lastUpdate == null ? "" : formatDate.format(lastUpdate));
        }
    }

    /**
     * Redraws the position part of the screen from one position: attribute rows filtered by the
     * hidden list, compass heading, odometer, coordinates and address.
     */
    public void displayPos(Position pos) {
        progress.dismiss();
        Map<String, Object> GetAttr = pos.getAttributes();

        // The table is emptied first because this runs on every 5-second refresh, and rows would
        // pile up otherwise.
        deviceAttrTable.removeAllViews();
        //*******Time difference status************
        double speed = pos.getSpeed();
        Date now = new Date();
        Date fixTime = pos.getFixTime();
        // Time since the fix is split into whole units; for example, 90,061,000 ms gives Days 1,
        // Hrs 1, mns 1 and secs 1.
        long elapsed = now.getTime() - fixTime.getTime();
        long seconds = elapsed / 1000;
        int Days = (int) (elapsed / (1000 * 60 * 60 * 24));
        int Hrs = (int) ((elapsed - (Days * 86400000L)) / (1000 * 60 * 60));
        int mns = (int) ((elapsed - (Days * 86400000L) - (Hrs * 3600000L)) / (1000 * 60));
        int secs = (int) (seconds % 60);

        // A comma-separated list of attribute keys to hide. Entries must match keys exactly, so a
        // space after a comma keeps that key visible. An empty string hides nothing.
        String hideAttr = preferences.getString("ui_hide", "");

        List<String> ui_hide = new ArrayList<>();
                 
        if (!hideAttr.isEmpty()) {
            String[] hiddenAttr = hideAttr.split(",");
            ui_hide = Arrays.asList(hiddenAttr);
        }

        // Each attribute becomes a row of three text views: the capitalized key, a separator and
        // the value, unless the key is hidden. Known keys get their values reformatted first.
        for (String key : GetAttr.keySet()) {

            TableRow infoRow = new TableRow(this);
            TableRow.LayoutParams AttrLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            infoRow.setLayoutParams(AttrLayout);

            TextView tvSep = null, tvAttrType, tvAttrValue;

            // A null attribute value throws here, before any check of whether the key is hidden.
            String Value = Objects.requireNonNull(GetAttr.get(key)).toString();
            if (key.equals("totalDistance")) {
                // The value must be a Double in meters; 12345.6 shows as "12.35 km", with the
                // decimal mark of the default locale.
                double totalDistance = (double) GetAttr.get("totalDistance");
                Value = String.format("%.2f", totalDistance / 1000) + " km";
            } else if (key.equals("distance")) {
                double distance = (double) GetAttr.get("distance");
                Value = String.format("%.2f", distance / 1000) + " km";
            } else if (key.equals("hours")) {
                // The value is in milliseconds, whole or decimal, and integer division truncates,
                // so 5,400,000 shows as "1 hr".
                Value = (long) Double.parseDouble(Objects.requireNonNull(GetAttr.get("hours")).toString()) / 3600000 + " hr";
            } else if (key.equals("ignition")) {
                // Only a Boolean true shows as on; any other value, including the text "true",
                // shows as off.
                if (GetAttr.get("ignition").equals(true)) {
                    Value = getString(R.string.on);
                } else {
                    Value = getString(R.string.off);
                }
            }

            // Hidden keys still go through the formatting above; only the row is left out.
            if (!ui_hide.contains(key)) {
                tvAttrType = new TextView(this);
                tvAttrType.setText(GenericMethod.capitalize(key));
                tvAttrType.setTextSize(16);
                tvAttrType.setPadding(0,0,0,5);
                infoRow.addView(tvAttrType);

                //set separator -------------------
                tvSep = new TextView(this);
                tvSep.setText("  : ");
                tvSep.setPadding(3, 3, 3, 3);
                infoRow.addView(tvSep);

                tvAttrValue = new TextView(this);
                tvAttrValue.setText(Value);
                tvAttrValue.setTextSize(16);
                tvAttrValue.setPadding(0,0,0,5);
                infoRow.addView(tvAttrValue);
                deviceAttrTable.addView(infoRow);
            }
        }

        course = pos.getCourse();

        // Eight compass points: the diagonals each cover 60 degrees and the cardinals 30, centered
        // on 0, 90, 180 and 270. For example, 100 gives "E" and 350 gives "N". Anything outside
        // these ranges, including 345 to 360, values below 15 and negative values, falls to "N".
        if (course >= 15 && course < 75) {
            cDirection = "NE";
        } else if (course >= 75 && course < 105) {
            cDirection = "E";
        } else if (course >= 105 && course < 165) {
            cDirection = "SE";
        } else if (course >= 165 && course < 195) {
            cDirection = "S";
        } else if (course >= 195 && course < 255) {
            cDirection = "SW";
        } else if (course >= 255 && course < 285) {
            cDirection = "W";
        } else if (course >= 285 && course < 345) {
            cDirection = "NW";
        } else {
            cDirection = "N";
        }

        /*
          Getting Odometer sensor data
         */

        if (GetAttr.containsKey("totalDistance")) {
            // The odometer is shown only when the position carries totalDistance, using the same
            // meters-to-km format as the table row.
            double distance = (double) GetAttr.get("totalDistance");
            String distanceEd = String.format("%.2f", distance / 1000) + " km";
            OdoMeter.setText(distanceEd);
            OdoMeter.setVisibility(View.VISIBLE);
        } else {
            OdoMeter.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txtLat)).setText(String.format("%.5f", pos.getLatitude()));
        ((TextView) findViewById(R.id.txtLng)).setText(String.format("%.5f", pos.getLongitude()));
        ((TextView) findViewById(R.id.txtDirection)).setText(cDirection);

        // The address is shown as the position returns it.
        TextView txtAddress = findViewById(R.id.txtAddress);
        txtAddress.setText(pos.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 5-second refresh, which would otherwise go on polling for a screen that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes this screen and returns to the
        // previous one.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
