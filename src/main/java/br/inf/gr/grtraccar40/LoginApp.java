/*
 * Works as an optional password gate at app start. CarregarConfiguracao reads the "pedeSenha"
 * setting. When its information is "sim", a dialog that can't be canceled asks for the password
 * stored in the same setting; otherwise the login screen opens straight away. A correct password
 * opens the main screen once the service is ready, or the login screen if getting the service
 * fails. Three wrong tries, or pressing cancel, exit the app.
 */
package br.inf.gr.grtraccar40;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.grtraccar40.APIService.WebService;
import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;
import br.inf.gr.grtraccar40.Util.ExitActivity;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class LoginApp extends AppCompatActivity {

    public ConfigModel configModel;
    private String senhaDigitada, senhaSalva;
    /**
     * Counts wrong tries for the life of this activity; it is never reset.
     */
    private int erroLogin = 0;
    public Dialog dialogLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CarregarConfiguracao();
    }

    protected void PedidoLogin() {

        dialogLogin = new Dialog(LoginApp.this);
        dialogLogin.setContentView(R.layout.activity_login_app);
        dialogLogin.setCancelable(false);
        final Button confirmarButton = dialogLogin.findViewById(R.id.buttonConfirmar);
        final Button cancelarButton = dialogLogin.findViewById(R.id.buttonCancelar);
        final EditText passwordEditText = dialogLogin.findViewById(R.id.passwordEdit);
        passwordEditText.requestFocus();

        confirmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                senhaDigitada = passwordEditText.getText().toString();
                // Plain string comparison with the saved value; a wrong entry clears the field and
                // shows the try number in a toast.
                if (senhaDigitada.equals(senhaSalva)) {
                    login();
                    finish();
                    dialogLogin.dismiss();
                } else {
                    passwordEditText.setText("");
                    erroLogin = erroLogin + 1;
                    Toast.makeText(getApplicationContext(), "Senha não confere! - "+erroLogin+"ª tentativa", Toast.LENGTH_SHORT).show();
                    // The check comes after the increment, so the third wrong entry (count 3)
                    // exits and the first two only warn.
                    if (erroLogin > 2) {
                        dialogLogin.dismiss();
                        finish();
                        new ExitActivity().exit(getApplicationContext());
                    }
                }
            }
        });

        cancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLogin.dismiss();
                finish();
                new ExitActivity().exit(getApplicationContext());
            }
        });

        dialogLogin.show();
    }

    protected void CarregarConfiguracao(){
        // The setting supplies both the on or off flag and the saved password, so one lookup does
        // for both.
        configModel = new ConfigRepository(LoginApp.this).GetConfig("pedeSenha");
            if (configModel.getRa_informacao().equals("sim")) {
                senhaSalva = configModel.getRa_complemento();
                PedidoLogin();
            }else{
                Intent intent = new Intent(LoginApp.this, LoginActivity.class);
                // With CLEAR_TOP, activities above an existing LoginActivity in the task are
                // removed rather than a second copy being stacked on them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
    }

    /**
     * Chooses the next screen by whether the service can be obtained: ready opens MainActivity and
     * failure opens LoginActivity. Returning false from onFailure is part of the callback
     * contract.
     */
    private void login() {

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                finish();
                Intent intent = new Intent(LoginApp.this, MainActivity.class);
                startActivity(intent);
            }

            @Override
            public boolean onFailure() {
                Intent intent = new Intent(LoginApp.this, LoginActivity.class);
                startActivity(intent);
                return false;
            }
        });
    }

}
