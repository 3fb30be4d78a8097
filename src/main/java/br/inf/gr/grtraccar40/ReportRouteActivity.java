/*
 * Shows a report screen for one device over a time range given in the starting intent: a trip
 * summary, the device's details and the attributes of its latest position. onCreate reads the
 * device id and range, shows a progress dialog and starts two independent requests through the
 * application's asynchronous web service. The summary request fills speeds, distance and engine
 * time and stores the device name. The device-list request picks out the matching device, whose
 * position id then drives a third request that builds the attribute table, odometer, coordinates
 * and compass direction. The draw button hands the id, range and stored name to one of two map
 * screens.
 */
package br.inf.gr.grtraccar40;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Model.Report.Summary;
import br.inf.gr.grtraccar40.Model.Report.Trip;
import br.inf.gr.grtraccar40.Util.GenericMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportRouteActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * device_id keeps the intent's id as text for the comparison in displayInfo. name stays null
     * until a summary arrives, so the draw button sends null if pressed earlier. cDirection is
     * written by displayPos.
     */
    private String device_id,name,cDirection;
    /**
     * Static, so it is shared by every instance of this activity; each onCreate overwrites it, and
     * fetchSummary and the draw button both read it.
     */
    private static long deviceId;
    public String start,end;
    /**
     * Filled by fetchInfo with every device returned, keyed by device id.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    private long posId;
    private TextView satStatus,deviceCharge,OdoMeter;
    private TableRow batteryLvl, satLevel;
    private double course;
    private TableLayout deviceAttrTable;
    private Switch swMarcadores;
    public static String startFrom="";
    public static String endTo="";
    private ProgressDialog progress;
    private ListView reportList;

    /**
     * Read by displayPos for the comma-separated ui_hide list.
     */
    SharedPreferences preferences;
    Context context = this;
    ArrayList<Trip> myList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_content);
        reportList =  findViewById(R.id.txtReportView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        swMarcadores =  findViewById(R.id.switchAnimacao);
        swMarcadores.setSelected(false);
        Button drawBtn =  findViewById(R.id.full_view);
        OdoMeter =  findViewById(R.id.txtOdometer);
        deviceAttrTable = findViewById(R.id.deviceAttr);
        device_id = getIntent().getStringExtra("deviceId");
        // Long.parseLong throws NumberFormatException when the extra is missing or not a decimal
        // number, so callers must always pass a numeric "deviceId".
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start     = getIntent().getStringExtra("start");
        end       = getIntent().getStringExtra("end");

        preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);

        // One dialog is shared by all three requests. Whichever first delivers an item dismisses
        // it, and the failure callbacks of fetchPos and fetchInfo also dismiss it. Being
        // cancelable lets the user close it if nothing arrives.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // The two requests run independently and may finish in either order. The position request
        // starts later, from displayInfo, once the matching device is known.
        fetchSummary();
        fetchInfo();

        drawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked switch opens DrawTrip and an unchecked one opens DrawTripStatic. Both
                // get the same four extras under the same keys.
                if (swMarcadores.isChecked()) {
                    Intent mapIntent = new Intent(ReportRouteActivity.this, DrawTrip.class);
                    mapIntent.putExtra("device_Id", String.valueOf(deviceId));
                    mapIntent.putExtra("startTimeMap", start);
                    mapIntent.putExtra("endTimeMap", end);
                    mapIntent.putExtra("name", name);
                    startActivity(mapIntent);
                } else {
                    Intent mapIntent = new Intent(ReportRouteActivity.this, DrawTripStatic.class);
                    mapIntent.putExtra("device_Id", String.valueOf(deviceId));
                    mapIntent.putExtra("startTimeMap", start);
                    mapIntent.putExtra("endTimeMap", end);
                    mapIntent.putExtra("name", name);
                    startActivity(mapIntent);

                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item numbers shown to the user count from one, so list position 0 shows as "Item 1".
        Toast toast = Toast.makeText(getApplicationContext(), "Item " + (position+1) + ": " + myList.get(position), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }


    public void fetchSummary() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(
                    OkHttpClient client, Retrofit retrofit, WebService webService) {

                // Each non-null summary is displayed in turn, so with several in the body the last
                // one's values and name stay on screen.
                webService.getSummary(deviceId, start, end).enqueue(new WebServiceCallback<List<Summary>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Summary>> response) {
                        if (response.body() != null) {
                            for (Summary item : response.body()) {
                                if (item != null) {
                                    displaySummary(item);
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


    @SuppressLint("SetTextI18n")
    private void displaySummary(Summary response) {
        // The dialog closes as soon as a summary is shown, whether or not the device request has
        // returned.
        progress.dismiss();
        long distance = response.getDistance();
        long averageSpeed = response.getAverageSpeed();
        long maxSpeed = response.getMaxSpeed();
        long engineHrsLong = response.getEngineHours();

        // knots to km/h (1 knot = 1.852 km/h), rounded to two decimals
        float KmaSpeed = (float) (maxSpeed * 1.852);
        // The speeds are whole knots, so the product has limited digits. For example, a max speed
        // of 50 gives 92.6 km/h, round(9260.0) / 100 gives 92.6, and the text is "92.6 Km/hr".
        KmaSpeed = Math.round(KmaSpeed * 100) / 100f;
        float KavSpeed = (float) (averageSpeed * 1.852);
        KavSpeed = Math.round(KavSpeed * 100) / 100f;

        String sMxSpeed   =  KmaSpeed + " Km/hr";
        String sAvgSpeed  =  KavSpeed + " Km/hr" ;
        // Integer division truncates, so 12,750 becomes "12 Km".
        String sDistance  =  (distance/1000) + " Km";

        // Engine time is split from milliseconds into hours and leftover minutes. For example,
        // 5,400,000 gives 1 hour, and the remainder of 1,800,000 gives 30 minutes, so the text is
        // "1hr 30Min".
        long eHours       =  (engineHrsLong/(1000 * 60 * 60));
        long eMin         =  ((engineHrsLong % (1000 * 60 * 60))/(1000 * 60));

        String sEngineHr  =  eHours+"hr"+" "+eMin+"Min";
        // Kept for the draw button's "name" extra.
        name = response.getDeviceName();

        ((TextView) findViewById(R.id.deviceName)).setText(response.getDeviceName());

        ((TextView) findViewById(R.id.txtAvgSpeed)).setText(sAvgSpeed);
        ((TextView) findViewById(R.id.txtMaxSpeed)).setText(sMxSpeed);
        ((TextView) findViewById(R.id.txtDistance)).setText(sDistance);
        ((TextView) findViewById(R.id.txtEngineHr)).setText(sEngineHr);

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

    public void displayInfo(Device device) {
                long device_Id = device.getId();
                // displayInfo is called for every device in the list, and this test drops all
                // devices except the one whose id matches the intent's.
                if (device_id.equals(String.valueOf(device_Id))) {

                    TextView statusV = findViewById(R.id.txtDeviceStatus);
                    String devModel = device.getModel();
                    String devStatus = GenericMethod.capitalize(device.getStatus());
                   // "online" shows green, "offline" shows yellow, and any other status text shows
                   // red.
                   if (device.getStatus().equals("online")){
                        statusV.setTextColor(getResources().getColor(R.color.green));
                    }else if (device.getStatus().equals("offline")){
                        statusV.setTextColor(getResources().getColor(R.color.yellow));
                    } else {
                        statusV.setTextColor(getResources().getColor(R.color.red));
                    }

                    String devPhone = device.getPhone();
                    Date lastUpdate = device.getLastUpdate();
                    posId = device.getPositionId();
                    // Requests the device's latest position by its position id. Its result fills
                    // the lower part of the screen through displayPos.
                    fetchPos(posId,device_Id);
                    setTitle(device.getName());
                    // "hh" with "a" gives a 12-hour clock with an AM/PM marker in the default
                    // locale. A device that never reported has no last update and shows none.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

                    ((TextView) findViewById(R.id.txtDeviceModel)).setText(devModel);
                    statusV.setText(devStatus);
                    ((TextView) findViewById(R.id.txtSimNumber)).setText(devPhone);
                    ((TextView) findViewById(R.id.txtLastUpdate)).setText(lastUpdate == null ? "" : simpleDateFormat.format(lastUpdate));

                }

    }

    public void fetchPos(final long postionId, final long sId) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(
                    OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(sId,postionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position item : response.body()) {
                                if (item != null) {
                                    displayPos(item);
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

    @SuppressLint("ResourceType")
    public void displayPos(Position pos){
        progress.dismiss();
            Map<String , Object> attrMap = pos.getAttributes();
            TableRow.LayoutParams rowParams;
            TextView tvAttrType, tvAttrValue, tvSep;
            // Clears the rows from any earlier call so a second position replaces the table
            // instead of adding to it.
            deviceAttrTable.removeAllViews();
            double dP = pos.getSpeed();  // 1knot equivale a 1.852 Km
            Date now = new Date();
            Date dtPos = pos.getFixTime();
            long diffTime = now.getTime() - dtPos.getTime();
            long numOfDays = (int) (diffTime / (1000 * 60 * 60 * 24));
            long hours = (int) ((diffTime - (1000 * 60 * 60 * 24
                    * numOfDays)) / (1000 * 60 * 60));
            long min = (int) (diffTime - (1000 * 60 * 60 * 24 * numOfDays) - (1000 * 60 * 60
                    * hours)) / (1000 * 60);
            int sec = (int) (diffTime / 1000) % 60;

            // ui_hide lists attribute keys separated by commas. Split does not trim, so "a, b"
            // hides "a" and " b". An empty value hides nothing.
            String uiHideAttr = preferences.getString("ui_hide", "");
            List<String> uiHideList = new ArrayList<String>();
            if (!uiHideAttr.isEmpty()) {
                uiHideList = Arrays.asList(uiHideAttr.split(","));
            }

            // Builds one row per attribute key, in the map's own iteration order.
            for (String attrKey : attrMap.keySet()) {

                TableRow rowToAdd = new TableRow(this);
                rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                rowToAdd.setLayoutParams(rowParams);

                // set the attribute value
                Object attrValObj = attrMap.get(attrKey);
                // A key mapped to null ends the method with NullPointerException before any later
                // row is built.
                Objects.requireNonNull(attrValObj);
                String attrValStr = attrValObj.toString();

                if(attrKey.equals("totalDistance")){
                    // The cast unboxes, so the value must be stored as a Double. For example,
                    // 12345.6 / 1000 = 12.3456 prints as "12.35 km", with the default locale's
                    // decimal separator.
                    attrValStr = String.format("%.2f",(double) attrMap.get("totalDistance") / 1000) + " km";
                }
                else if(attrKey.equals("distance"))
                {
                    attrValStr = String.format("%.2f",(double) attrMap.get("distance") / 1000) + " km";
                }
                else if(attrKey.equals("hours"))
                {
                    Object attrObj = attrMap.get("hours");
                    String hr = Objects.requireNonNull(attrObj).toString();
                    // The value is a number of milliseconds, whole or decimal, e.g. 7,200,000 or
                    // 7.2E6 gives "2 hr".
                    long hrs = (long) Double.parseDouble(hr);
                    // The value is truncated to whole hours, so 5,400,000 gives "1 hr" and
                    // 3,599,999 gives "0 hr".
                    long valor =  ( hrs )/(1000*60 * 60);
                    attrValStr = valor+" hr";

                }
                else if(attrKey.equals("ignition"))
                {
                    // Only a Boolean true shows the "on" string; any other value shows "off".
                    attrValStr = attrMap.get("ignition").equals(true) ? getString(R.string.on ) : getString(R.string.off );
                }

                // The value is formatted even for hidden keys. A hidden key's row is built but
                // never added to the table.
                if (!uiHideList.contains(attrKey)) {
                    tvAttrType = new TextView(this);
                    String capAttr = GenericMethod.capitalize(attrKey);
                    tvAttrType.setText(capAttr);
                    tvAttrType.setTextSize(16);
                    tvAttrType.setPadding(0, 0, 0, 5);
                    rowToAdd.addView(tvAttrType);

                    tvSep = new TextView(this);
                    tvSep.setText("  : ");
                    tvSep.setPadding(3, 3, 3, 3);
                    rowToAdd.addView(tvSep);

                    tvAttrValue = new TextView(this);
                    tvAttrValue.setText(attrValStr);
                    tvAttrValue.setTextSize(16);
                    tvAttrValue.setPadding(0, 0, 0, 5);
                    rowToAdd.addView(tvAttrValue);
                    deviceAttrTable.addView(rowToAdd);
                }
            }

            // Course
            course = pos.getCourse();
            // Splits the course into eight sectors, each with an inclusive lower bound. For
            // example, 90 gives E, 200 gives SW and 350 gives N. N also covers 0 to 15 and any
            // value outside the listed ranges.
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

            // Odometer
            if (attrMap.containsKey("totalDistance")) {
                // Uses the same metres-to-km formula as the table row, and also needs a Double.
                String valueStr = String.format("%.2f",(double)attrMap.get("totalDistance") / 1000) + " km";
                OdoMeter.setText(valueStr);
            } else {
                // Once hidden, a later position with totalDistance sets the text, but this method
                // does not make the view visible again.
                OdoMeter.setVisibility(View.GONE);
            }

            // location
            ((TextView) findViewById(R.id.txtLat)).setText(String.format("%.5f", pos.getLatitude()));
            ((TextView) findViewById(R.id.txtLng)).setText(String.format("%.5f", pos.getLongitude()));
            ((TextView) findViewById(R.id.txtDirection)).setText(cDirection);
            ((TextView) findViewById(R.id.txtAddress)).setText(pos.getAddress());

    }

    public void fetchInfo() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(
                    OkHttpClient client, Retrofit retrofit, WebService webService) {
                // Requests the whole device list. displayInfo keeps only the matching device,
                // while the cache below stores all of them.
                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device item : response.body()) {
                                if (item != null) {
                                    displayInfo(item);
                                    // Caches every returned device by id, including devices that
                                    // are not shown.
                                    devices.put(item.getId(), item);
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                });
            }
            @Override
            public boolean onFailure() {
                // Dismissing on failure stops the dialog from hanging; fetchSummary's failure
                // callback leaves it open.
                progress.dismiss();
                return false;
            }
        });
    }
}
