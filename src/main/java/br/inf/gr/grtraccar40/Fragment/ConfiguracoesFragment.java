/*
 * Settings screen for the start-up password. The switch reflects the stored "pedeSenha" row, and
 * Save writes the switch state and the password back into that same row through ConfigRepository.
 */
package br.inf.gr.grtraccar40.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.R;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;

/**
 * Turns the start-up password on, with the password LoginApp asks, or off (config "pedeSenha").
 */
public class ConfiguracoesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuracoes, container, false);
        final SwitchCompat switchSenha = view.findViewById(R.id.switchSenha);
        // The password field starts empty, so the stored password is not shown.
        final EditText editSenha = view.findViewById(R.id.editSenha);
        final ConfigRepository repository = new ConfigRepository(getContext());
        final ConfigModel pedeSenha = repository.GetConfig("pedeSenha");
        // Only the exact value "sim" turns the switch on; any other value, null included, leaves
        // it off.
        switchSenha.setChecked("sim".equals(pedeSenha.getRa_informacao()));

        view.findViewById(R.id.buttonSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String senha = editSenha.getText().toString();
                if (switchSenha.isChecked()) {
                    // Turning the password on requires a password, and an empty one saves nothing.
                    // Turning it off requires none and clears the stored password.
                    if (senha.isEmpty()) {
                        Toast.makeText(getContext(), R.string.password_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pedeSenha.setRa_informacao("sim");
                    pedeSenha.setRa_complemento(senha);
                } else {
                    pedeSenha.setRa_informacao("nao");
                    pedeSenha.setRa_complemento("");
                }
                // The object read at creation is updated and written back, so repeated saves all
                // update the same row.
                repository.Atualizar(pedeSenha);
                Toast.makeText(getContext(), R.string.settings_saved, Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
}
