/*
 * Dialog that changes the signed-in user's password. Validation runs in its own button listener,
 * and the server update goes through MainApplication's shared service. On success the password
 * saved in "APP_PREF" is replaced, which is the value MainApplication sends at its next login.
 */
package br.inf.gr.grtraccar40.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.APIService.WebServiceCallback;
import br.inf.gr.grtraccar40.MainApplication;
import br.inf.gr.grtraccar40.Model.User;
import br.inf.gr.grtraccar40.R;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Asks the new password twice; an empty one or a mismatch is refused and the dialog stays. Else
 * the signed-in user is updated on the server and the saved password follows.
 */
public class ChangePassword extends DialogFragment {

    private EditText newPassword, confirmPassword;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        newPassword = view.findViewById(R.id.newPassword);
        confirmPassword = view.findViewById(R.id.confirmPassword);
        // A builder button always closes the dialog after its click, so the real handler is
        // attached in onStart instead.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        // The dialog's buttons exist only after super.onStart has shown it; getButton returns null
        // before that.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alterar();
            }
        });
    }

    private void Alterar() {
        final String senha = newPassword.getText().toString();
        // The application context outlives the dialog, which is dismissed before the server
        // answers, so the toasts in the callbacks still have a valid context.
        final Context context = getActivity().getApplicationContext();
        if (senha.isEmpty()) {
            Toast.makeText(context, R.string.password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!senha.equals(confirmPassword.getText().toString())) {
            Toast.makeText(context, R.string.password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        final MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The cached session user is changed in place and sent whole, and its password
                // field keeps the new value afterwards.
                User user = application.getSessionUser();
                user.setPassword(senha);
                service.updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(context) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                                .edit().putString("password", senha).apply();
                        Toast.makeText(context, R.string.password_changed, Toast.LENGTH_SHORT).show();
                    }
                });
                // Closes right after queuing the request rather than on its reply; a refusal still
                // appears through WebServiceCallback.
                dismiss();
            }

            @Override
            public boolean onFailure() {
                // If the session cannot be opened, the dialog stays open and shows no message;
                // MainApplication does not read this return value.
                return false;
            }
        });
    }
}
