/*
 * Binds devices into RecyclerView rows and filters them by name. The adapter keeps a snapshot of
 * the list it was given, and each filter refills the caller's list from that snapshot. Devices
 * added to the caller's list after construction therefore drop out on the next filter.
 */
package br.inf.gr.grtraccar40.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.inf.gr.grtraccar40.Model.Device;
import br.inf.gr.grtraccar40.R;
import br.inf.gr.grtraccar40.Util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per device: status marker, name, address, speed in km/h and time. filter() narrows the
 * caller's own list, so positions in it match the rows shown.
 */
public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.ViewHolder> {

    private final Context context;
    private final List<Device> devices;
    /**
     * Snapshot taken once at construction and used as the source for every filter.
     */
    private final List<Device> todos;

    public DeviceListViewAdapter(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
        this.todos = new ArrayList<>(devices);
    }

    /**
     * Case-insensitive substring match. An empty text keeps every device that has a name, while a
     * device with a null name is dropped whatever the text. It changes the list the view reads, so
     * it belongs on the main thread.
     */
    public void filter(String texto) {
        devices.clear();
        for (Device device : todos) {
            if (device.getName() != null && device.getName().toLowerCase().contains(texto.toLowerCase())) {
                devices.add(device);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.imgStatus.setImageResource(device.getImageId());
        holder.txtName.setText(device.getName());
        holder.txtAddress.setText(device.getAddress());
        // The 1.852 factor converts knots to km/h: 10.0 becomes 18.52 and is shown with one
        // decimal as "18.5 km/h", using the default locale's decimal mark.
        holder.txtSpeed.setText(String.format("%.1f", device.getSpeed() * 1.852) + " km/h");
        // A device with no fix time gets an empty field, so a recycled row never keeps the
        // previous device's time.
        holder.txtTime.setText(device.getFixTime() == null ? "" : new Tools().FormataData(device.getFixTime()));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgStatus;
        final TextView txtName, txtAddress, txtSpeed, txtTime;

        ViewHolder(View view) {
            super(view);
            imgStatus = view.findViewById(R.id.imgStatus);
            txtName = view.findViewById(R.id.txtName);
            txtAddress = view.findViewById(R.id.txtAddress);
            txtSpeed = view.findViewById(R.id.txtSpeed);
            txtTime = view.findViewById(R.id.txtTime);
        }
    }
}
