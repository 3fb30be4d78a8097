/*
 * Shows the session's devices in a filterable list built from two server calls made one after the
 * other. onCreate shows a progress dialog and calls GetDevices, which stores each device by id in
 * devices and then calls GetPositions. GetPositions turns each last position into a display row,
 * picking a marker drawable from the device's category and status, and gathers the rows in
 * deviceRows and deviceList. setDataToRecyclerView binds deviceList to the RecyclerView, either
 * from onCreateView when rows are already loaded or at the end of GetPositions when a view exists
 * but no adapter does. The options menu adds a search box that filters the adapter, and its items
 * open support, about, logout, password change and web screens.
 */
package br.inf.gr.grtraccar40.Fragment;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.AboutActivity;
import br.inf.gr.grtraccar40.Adapter.DeviceListViewAdapter;
import br.inf.gr.grtraccar40.Dialog.ChangePassword;
import br.inf.gr.grtraccar40.DevicesInfoActivity;
import br.inf.gr.grtraccar40.Listener.RecyclerTouchListener;
import br.inf.gr.grtraccar40.Listener.RecyclerViewClickListener;
import br.inf.gr.grtraccar40.LoginActivity;
import br.inf.gr.grtraccar40.MainApplication;
import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.Model.Position;
import br.inf.gr.grtraccar40.Model.User;
import br.inf.gr.grtraccar40.R;
import br.inf.gr.grtraccar40.TrackDeviceActivity;
import br.inf.gr.grtraccar40.Util.Tools;
import br.inf.gr.grtraccar40.WebViewActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {
    /**
     * Request code and extra keys; RESULT_SUCCESS takes the same value as REQUEST_DEVICE, which is
     * 1.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = REQUEST_DEVICE;
    public static final String KEY_TOKEN = "keyToken";
    public static final String EVENT_LOGIN = "eventLogin";
    public static final String EVENT_TOKEN = "eventToken";
    public static final String EXTRA_DEVICE_ID = "deviceId";
    DeviceListViewAdapter adapter;
    RecyclerView listView;
    public AlertDialog.Builder builder;
    /**
     * Display rows keyed by device id, written in GetPositions. A later position for the same id
     * replaces the earlier row, so each device has at most one row.
     */
    Map<Long, Device> deviceRows = new HashMap<>();
    /**
     * Devices as returned by the server, keyed by id. GetDevices fills this map and GetPositions
     * reads it for each row's name, id, status, category and update times.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * The list that the adapter and the click handlers both use. GetPositions clears it and
     * refills it in place from deviceRows and never replaces it with a new list.
     */
    List<Device> deviceList = new ArrayList<>();
    private ChangePassword changePassword;
    private FragmentTransaction fragmentTransaction;
    private ProgressDialog progress;


    /**
     * Handler whose pending callbacks and messages are all removed in onDestroy.
     */
    final Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        // The dialog stays up until GetPositions reaches the end of its success path or onDestroy
        // dismisses it. Because it is cancelable, the user can also close it.
        progress.show();
        // Loading starts before any view exists, so results may arrive before or after
        // onCreateView runs; onCreateView and GetPositions each cover one of these orders.
        GetDevices();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // A read-only session user gets the change password item hidden; any other user sees it.
        User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
        MenuItem changePasswordItem = menu.findItem(R.id.change_password);
        if (user.getReadonly()) {
            changePasswordItem.setVisible(false);
        } else {
            changePasswordItem.setVisible(true);
        }

        // add item
        MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_action_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Crie uma instância da SearchView e configure a cor dos ícones e do texto
        SearchView searchView = new SearchView(getActivity());

        // These lookups use the widget's own ids for its close button, search button and text
        // field, so all three can be tinted white to match the bar.
        ImageView btnExit = searchView.findViewById(R.id.search_close_btn);
        ImageView btnSearchs= searchView.findViewById(R.id.search_button);

        btnExit.setColorFilter(getResources().getColor(R.color.white));
        btnSearchs.setColorFilter(getResources().getColor(R.color.white));

        EditText textSearch = searchView.findViewById(R.id.search_src_text);
        textSearch.setTextColor(getResources().getColor(R.color.white));
        textSearch.setHintTextColor(getResources().getColor(R.color.white));



        // Configure o OnQueryTextListener para a SearchView
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Este método será chamado quando o usuário enviar o texto de pesquisa
                if (query.length() < 4) {
                    // Pesquisa curta demais: mostra um Toast de alerta
                    Toast.makeText(getActivity(), getString(R.string.search_device), Toast.LENGTH_LONG).show();
                    // Returning true marks a query under four characters as handled and only shows
                    // the warning. A longer query returns false and is left to the SearchView's
                    // default handling.
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Este método será chamado enquanto o usuário digita o texto de pesquisa
                if (adapter == null) {
                    // A lista ainda não chegou: nada a filtrar
                    return true;
                }
                // Both branches pass the text to adapter.filter; an empty or null text is passed
                // as the empty string.
                if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");
                } else {
                    adapter.filter(newText);
                }
                return true;
            }
        });
        // The custom SearchView becomes the action view of the added item, so tapping its icon
        // expands the box in the bar.
        searchItem.setActionView(searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        listView = rootView.findViewById(R.id.listView);


        listView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        listView.setLayoutManager(layoutManager);
        listView.setFocusable(false);
        // A view made again, as on Back to this tab, shows the devices already loaded.
        if (!deviceList.isEmpty()) {
            setDataToRecyclerView();
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_suporte:


                // Builds the support message from two app strings and the server url saved at
                // login. Tools.TrocaCaracteresEspeciais escapes the message before it becomes the
                // text parameter of a chat link for the configured phone number, and the link is
                // opened with ACTION_VIEW.
                SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                String msgPadrao = this.getString(R.string.mensagem_whatsapp) + " " + this.getString(R.string.app_name) + "\n" + preferences.getString("url", null);
                String phone = this.getString(R.string.num_telefone_whatsapp);
                String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Tools.TrocaCaracteresEspeciais(msgPadrao);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                return true;
            case R.id.action_about:
                startActivity(new Intent(this.getContext(), AboutActivity.class));
                return true;
            case R.id.action_logout:
                // Clearing the authenticated flag and the saved password stops LoginFragment from
                // signing in again by itself. The code then calls removeService on the
                // application, finishes this activity and opens the login screen.
                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(this.getContext(), LoginActivity.class));
                return true;
            case R.id.change_password:
                // The password dialog receives an empty argument bundle and is shown through the
                // activity's platform FragmentManager, not the support one.
                Bundle bundle = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(bundle);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;
            case R.id.web_view:
                startActivity(new Intent(this.getContext(), WebViewActivity.class));
                return true;
            default:
                // Items not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * First loading step. Once the application's service is ready, it fetches the devices and
     * stores each non-null one by id in devices. It then always calls GetPositions, even when the
     * body is null, in which case devices keeps its earlier contents.
     */
    public void GetDevices() {
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {

                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }
                        }
                        GetPositions();
                    }
                });

            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Second loading step. It fetches the last positions and builds one new Device per position.
     * Address, speed and fix time come from the position, and the other fields come from the
     * device stored under the same id. Each position's device id must be a key in devices, as
     * filled by GetDevices, because every lookup goes through requireNonNull.
     */
    public void GetPositions() {
        // The devices may answer after the screen is gone, as after Back while they load.
        if (getActivity() == null) {
            return;
        }
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {

                webService.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                long deviceId = position.getDeviceId();
                                Device newDevice = new Device();

                                Date currentDate = new Date();
                                Date startDate = position.getFixTime();
                                // Milliseconds from the position's fix time to now.
                                long difference = currentDate.getTime() - startDate.getTime();

                                // Converter milissegundos para dias, horas e minutos
                                int days = (int) (difference / (1000L * 60 * 60 * 24));
                                // Each step removes the whole units already counted. For example,
                                // 90,060,000 ms gives 1 day (86,400,000 ms), leaving 3,660,000 ms,
                                // then 1 hour, leaving 60,000 ms, then 1 minute.
                                difference -= days * (1000L * 60 * 60 * 24);

                                int hours = (int) (difference / (1000 * 60 * 60));
                                difference -= hours * (1000L * 60 * 60);

                                int minutes = (int) (difference / (1000 * 60));

                                // Markers are looked up only while the fragment is attached,
                                // because getResources needs a host. While detached, this code
                                // sets no image id on the row.
                                if (isAdded()) {
                                    Resources resource = getResources();
                                    // The drawable name is marker_<category>_<suffix>. The suffix
                                    // is online for status online, static for unknown and offline
                                    // for any other status, so category car with status unknown
                                    // gives marker_car_static. getIdentifier returns 0 when no
                                    // drawable has that name.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online")) {
                                        newDevice.setImageId(resource.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_online", "drawable",
                                                DevicesFragment.this.getContext().getPackageName()));
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                                        newDevice.setImageId(resource.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable",
                                                DevicesFragment.this.getContext().getPackageName()));
                                    } else {
                                        newDevice.setImageId(resource.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_offline", "drawable",
                                                DevicesFragment.this.getContext().getPackageName()));
                                    }
                                    if (newDevice.getImageId() == 0) {
                                        // No marker for the device's category (none set, or one the app lacks): the default one for its status
                                        String status = Objects.requireNonNull(devices.get(deviceId)).getStatus();
                                        newDevice.setImageId(resource.getIdentifier("online".equals(status) ? "marker_default_online" : "unknown".equals(status) ? "marker_default_static" : "marker_default_offline", "drawable",
                                                DevicesFragment.this.getContext().getPackageName()));
                                    }
                                }

                                // Row fields: address, speed and fix time come from the position;
                                // name, id, status, position id and last update come from the
                                // stored device.
                                newDevice.setAddress(position.getAddress());
                                newDevice.setName(Objects.requireNonNull(devices.get(deviceId)).getName());
                                newDevice.setId(Objects.requireNonNull(devices.get(deviceId)).getId());
                                newDevice.setStatus(Objects.requireNonNull(devices.get(deviceId)).getStatus());
                                newDevice.setPositionId(Objects.requireNonNull(devices.get(deviceId)).getPositionId());
                                newDevice.setSpeed(position.getSpeed());
                                newDevice.setFixTime(position.getFixTime());
                                newDevice.setLastUpdate(Objects.requireNonNull(devices.get(deviceId)).getLastUpdate());
                                deviceRows.put(position.getDeviceId(), newDevice);
                            }
                        }
                        // The list is rebuilt from every row in deviceRows, including rows kept
                        // from earlier calls, because deviceRows is not cleared here. HashMap
                        // order decides the order of the rows.
                        deviceList.clear();
                        deviceList.addAll(deviceRows.values());
                        // A fragment kept in the back stack without its view, as after a rotation,
                        // shows them when its view is made.
                        if (adapter == null && listView != null) {
                            setDataToRecyclerView();
                        }
                        // On the success path, the loading dialog is dismissed only here;
                        // onDestroy is the other place.
                        progress.dismiss();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Creates the adapter over deviceList and attaches it, together with a touch listener. A tap
     * opens TrackDeviceActivity and a long press opens DevicesInfoActivity, each with the device
     * id as a string under EXTRA_DEVICE_ID.
     */
    private void setDataToRecyclerView() {
        adapter = new DeviceListViewAdapter(getContext(), deviceList);
        listView.setAdapter(adapter);

        listView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), listView, new RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Skips navigation when the fragment has no host activity.
                if (getActivity() != null) {
                    // The clicked position is used as an index into deviceList.
                    Device item = deviceList.get(position);
                    Intent intent = new Intent(DevicesFragment.this.getContext(), TrackDeviceActivity.class);
                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(item.getId()));
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                if (getActivity() != null) {
                    Intent intent = new Intent(DevicesFragment.this.getContext(), DevicesInfoActivity.class);
                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(deviceList.get(position).getId()));
                    startActivity(intent);
                }
            }
        }));
    }

    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy");
        // A null token matches every callback and message, so everything still queued on handler
        // is removed.
        handler.removeCallbacksAndMessages(null);
        // Closes the loading dialog in case loading is still running when the fragment goes away.
        progress.dismiss();
        super.onDestroy();

    }

}
