/*
 * Login screen. It collects email and password, saves them with an authenticated flag in the
 * APP_PREF preferences and asks MainApplication for its service. When the service is ready, it
 * opens MainActivity and finishes the host activity. A settings dialog saves the server url, an
 * eye button toggles whether the password is shown, and a shared watcher enables the login button
 * only while both fields hold text. If the authenticated flag is already set when the view is
 * made, login starts with no user input.
 */
package br.inf.gr.grtraccar40.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.MainActivity;
import br.inf.gr.grtraccar40.MainApplication;
import br.inf.gr.grtraccar40.R;

import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class LoginFragment extends Fragment {

    private View loginButton;

    private TextView emailInput, passwordInput;
    private ProgressBar progressBar;
    private ImageButton ibViewPass;
    public TextView input;
    public AlertDialog.Builder builder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        builder = new AlertDialog.Builder(getActivity());

        input = view.findViewById(R.id.label_name);

        emailInput = view.findViewById(R.id.input_email);
        passwordInput = view.findViewById(R.id.input_password);
        loginButton = view.findViewById(R.id.button_login);
        progressBar = view.findViewById(R.id.progress_bar);
        ibViewPass = view.findViewById(R.id.ibViewPass);

        // Both fields share one watcher, so the button state is recomputed after either field
        // changes.
        emailInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);

        final SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // Prefills the email saved at the last login. Setting the text also fires the watcher.
        emailInput.setText(preferences.getString("email", null));

        view.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the saved url in an editable field. On OK, the new url is saved only if
                // HttpUrl.parse accepts it, which requires an http or https url. Otherwise a toast
                // reports the invalid url and the old value stays.
                final View dialogView = inflater.inflate(R.layout.view_settings, null);

                final EditText input = dialogView.findViewById(R.id.input_url);
                input.setText(preferences.getString("url", null));

                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.settings_title))
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = input.getText().toString();
                                if (HttpUrl.parse(url) != null) {
                                    preferences.edit().putString("url", url).apply();
                                } else {
                                    Toast.makeText(getContext(), R.string.error_invalid_url, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });

        ibViewPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current transformation decides the toggle: shown text (HideReturns) switches
                // to hidden, and any other state switches to shown.
                if (passwordInput.getTransformationMethod().equals(HideReturnsTransformationMethod.getInstance())){
                    //Ocultar senha
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    //Mostrar senha
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }

        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The credentials and the flag are saved before the request. A failed login does
                // not clear them, so opening this screen again retries automatically.
                preferences.edit()
                        .putBoolean("authenticated", true)
                        .putString("email", emailInput.getText().toString())
                        .putString("password", passwordInput.getText().toString()).apply();
                login();
            }
        });
        // Signs in automatically while the flag is still set; the logout items of the devices and
        // notifications screens clear it.
        if (preferences.getBoolean("authenticated", false)) {
            login();
        }

        return view;
    }

    /**
     * Shows the progress bar while waiting for the service. On success it hides the bar, opens
     * MainActivity and finishes the host activity. On failure it hides the bar, shows a short
     * toast and returns false.
     */
    private void login() {
        progressBar.setVisibility(View.VISIBLE);

        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public boolean onFailure() {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Login Failed", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Enabled only when both fields are non-empty; whitespace counts as text.
            loginButton.setEnabled(emailInput.getText().length() > 0 && passwordInput.getText().length() > 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

}
