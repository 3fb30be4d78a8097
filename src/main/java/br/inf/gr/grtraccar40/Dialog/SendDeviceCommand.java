/*
 * Dialog that lists two engine commands for one device and sends the chosen one as a JSON map
 * through MainApplication's shared service. The dialog closes on the item click, before the
 * service is ready or the server answers, so all feedback comes as toasts on the application
 * context.
 */
package br.inf.gr.grtraccar40.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.MainApplication;
import br.inf.gr.grtraccar40.R;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Sends block (engineStop) or unblock (engineResume) to the device given as "deviceID". The
 * server's refusal is shown by WebServiceCallback.
 */
public class SendDeviceCommand extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "deviceID" argument must be a decimal string; anything else throws
        // NumberFormatException while the dialog is being built.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        // Captured here because the fragment is detached, and getActivity returns null, by the
        // time the callbacks run.
        final Context context = getActivity().getApplicationContext();
        final MainApplication application = (MainApplication) getActivity().getApplication();
        String[] comandos = {getString(R.string.command_block), getString(R.string.command_unblock)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.command_title)
                .setItems(comandos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Built on each click. Choosing item 0 for device 12 gives deviceId=12 and
                        // type=engineStop; any other item index gives engineResume.
                        final Map<String, Object> command = new HashMap<>();
                        command.put("deviceId", deviceId);
                        command.put("type", which == 0 ? "engineStop" : "engineResume");
                        application.getServiceAsync(new MainApplication.GetServiceCallback() {
                            @Override
                            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                                service.sendCommand(command).enqueue(new WebServiceCallback<Map<String, Object>>(context) {
                                    @Override
                                    public void onSuccess(Response<Map<String, Object>> response) {
                                        Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public boolean onFailure() {
                                // When the session cannot be opened, nothing is shown and the
                                // command is dropped; MainApplication ignores this return value.
                                return false;
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
