/*
 * Offers three report periods for one device and turns the chosen one into UTC start and end
 * strings in the format WebService expects. These go to ReportRouteActivity with the device id
 * under "start", "end" and "deviceId".
 */
package br.inf.gr.grtraccar40.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import br.inf.gr.grtraccar40.R;
import br.inf.gr.grtraccar40.ReportRouteActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Picks the report period (today, yesterday or the last 7 days) for the device given as
 * "deviceID" and opens ReportRouteActivity with it.
 */
public class ReportConfigure extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String deviceId = getArguments().getString("deviceID");
        String[] periodos = {getString(R.string.report_today), getString(R.string.report_yesterday), getString(R.string.report_last_week)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.report_title)
                .setItems(periodos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Locale.ENGLISH keeps the digits ASCII, and the UTC zone makes the
                        // literal 'Z' correct. Local times are shifted, so local midnight in UTC-3
                        // is sent as 03:00:00Z.
                        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Calendar fim = Calendar.getInstance();
                        Calendar inicio = Calendar.getInstance();
                        // The start is local midnight today; its milliseconds stay set, but the
                        // pattern drops them.
                        inicio.set(Calendar.HOUR_OF_DAY, 0);
                        inicio.set(Calendar.MINUTE, 0);
                        inicio.set(Calendar.SECOND, 0);
                        // Item 0 runs from midnight to now, and item 1 from yesterday's midnight
                        // to today's midnight. Item 2 runs from midnight six days ago to now,
                        // which is seven calendar days counting today.
                        if (which == 1) {
                            fim.setTime(inicio.getTime());
                            inicio.add(Calendar.DATE, -1);
                        } else if (which == 2) {
                            inicio.add(Calendar.DATE, -6);
                        }
                        Intent intent = new Intent(getActivity(), ReportRouteActivity.class);
                        // Passed on as the string read from the arguments, under "deviceId" rather
                        // than the argument's key "deviceID".
                        intent.putExtra("deviceId", deviceId);
                        intent.putExtra("start", formato.format(inicio.getTime()));
                        intent.putExtra("end", formato.format(fim.getTime()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
