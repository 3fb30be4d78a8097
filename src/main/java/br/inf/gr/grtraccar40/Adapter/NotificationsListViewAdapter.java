/*
 * Feeds stored alerts to a ListView with one row per AlertaModel, showing both of its fields as
 * plain text.
 */
package br.inf.gr.grtraccar40.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.inf.gr.grtraccar40.Model.AlertaModel;
import br.inf.gr.grtraccar40.R;

import java.util.List;

/**
 * A row per alert: its text and the time it arrived.
 */
public class NotificationsListViewAdapter extends ArrayAdapter<AlertaModel> {

    public NotificationsListViewAdapter(Context context, List<AlertaModel> alertas) {
        super(context, R.layout.notification_list_item, alertas);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one and inflates a new row only
        // otherwise; both fields are overwritten, so no stale text remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.notification_list_item, parent, false);
        // getItem reads the list given to the constructor, so row order follows that list.
        AlertaModel alerta = getItem(position);
        ((TextView) view.findViewById(R.id.txtAlerta)).setText(alerta.getRa_alerta());
        ((TextView) view.findViewById(R.id.txtData)).setText(alerta.getRa_data());
        return view;
    }
}
