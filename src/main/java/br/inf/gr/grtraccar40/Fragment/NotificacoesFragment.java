/*
 * Lists the alerts stored by AlertasRepository, filtered by the text in the search field, with a
 * count label, a clear-all button and a refresh button. AtualizarLista reads every alert and hands
 * them to Pesquisar, which refills pesquisa with the alerts whose text starts with the search
 * text, ignoring case. AtualizarLista then shows the count and a new adapter over pesquisa. It
 * runs when the view is made, on each change of the search text, after clearing and on refresh.
 * The options menu inflates the same resource as the devices screen, without the added search
 * item.
 */
package br.inf.gr.grtraccar40.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import br.inf.gr.grtraccar40.AboutActivity;
import br.inf.gr.grtraccar40.Adapter.NotificationsListViewAdapter;
import br.inf.gr.grtraccar40.Dialog.ChangePassword;
import br.inf.gr.grtraccar40.LoginActivity;
import br.inf.gr.grtraccar40.MainApplication;
import br.inf.gr.grtraccar40.Model.AlertaModel;
import br.inf.gr.grtraccar40.Model.User;
import br.inf.gr.grtraccar40.R;
import br.inf.gr.grtraccar40.Repository.AlertasRepository;
import br.inf.gr.grtraccar40.Util.Tools;
import br.inf.gr.grtraccar40.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class NotificacoesFragment extends Fragment {

    private ListView listViewNotificacoes;
    /**
     * Every alert from the last read of the repository; the screen shows only the filtered subset
     * in pesquisa.
     */
    private List<AlertaModel> alertaModels;
    private TextView qtdNoti;
    private Button buttonLimpar, buttonRefresh;
    EditText pesquisar;
    /**
     * Filtered alerts, cleared and refilled by Pesquisar; each new adapter is given this same list
     * object.
     */
    private List<AlertaModel> pesquisa = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notificacoes, container, false);

        listViewNotificacoes = view.findViewById(R.id.listViewAlertas);
        qtdNoti = view.findViewById(R.id.tvqtdnoti);

        buttonRefresh = view.findViewById(R.id.btAtualizar);
        buttonLimpar = view.findViewById(R.id.buttonLimpar);
        pesquisar = view.findViewById(R.id.eTextPesquisar);

        // The first load runs only after every view is looked up, because AtualizarLista reads
        // pesquisar and writes qtdNoti and the list view.
        AtualizarLista();

        listViewNotificacoes.setTextFilterEnabled(true);

        pesquisar.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count)
            {

                // Each keystroke reads all alerts from the repository again, not only the list
                // already in memory.
                AtualizarLista();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {


            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }


        });
        buttonLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes every stored alert, then reloads so the list and the count show what
                // remains.
                AlertasRepository repository = new AlertasRepository(getContext());
                repository.ExcluirTudo();

                AtualizarLista();
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AtualizarLista();
            }
        });


        return view;
    }

    /**
     * Prefix match: an alert is kept when its text is at least as long as the search text and its
     * first comprimento characters equal the search text, ignoring case. For example, a search for
     * ign keeps Ignition on but not Power cut. An empty search has length 0 and compares equal to
     * an empty prefix, so it keeps every alert.
     */
    public void Pesquisar(List<AlertaModel> alertas) {
        int comprimento = pesquisar.getText().length();

        pesquisa.clear();

        // Mantém os alertas cujo texto começa com o termo pesquisado (sem diferenciar maiúsculas)
        for(int i = 0; i < alertas.size(); i++){
            AlertaModel alerta = alertas.get(i);

            // Alert texts shorter than the search text are skipped, so subSequence never reads
            // past their end.
            if(comprimento <= alerta.getRa_alerta().length()){

                String x = pesquisar.getText().toString();
                String y = (String) alerta.getRa_alerta().subSequence(0, comprimento);

                if(x.equalsIgnoreCase(y)){
                    pesquisa.add(alertas.get(i));
                }

            }
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // A read-only session user does not see the change password item.
        User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
        MenuItem changePasswordItem = menu.findItem(R.id.change_password);
        if (user.getReadonly()) {
            changePasswordItem.setVisible(false);
        } else {
            changePasswordItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_suporte:

                // Builds the same support link as the devices screen. Mode 0 here is MODE_PRIVATE.
                String msgPadrao = this.getString(R.string.mensagem_whatsapp) + " " + this.getString(R.string.app_name) + "\n" + getActivity().getSharedPreferences("APP_PREF", 0).getString("url", null);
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
                getActivity().getSharedPreferences("APP_PREF", 0)
                        .edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(this.getContext(), LoginActivity.class));
                return true;
            case R.id.change_password:
                // Unlike the devices screen, this shows the dialog without setting an argument
                // bundle.
                new ChangePassword().show(getActivity().getFragmentManager().beginTransaction(), "Change_Password");
                return true;
            case R.id.web_view:
                startActivity(new Intent(this.getContext(), WebViewActivity.class));
                return true;
            default:
                // Unknown items are reported as handled instead of being passed to the superclass.
                return true;
        }
    }

    /**
     * Each call makes a new repository and a new adapter, and the adapter is always given the same
     * pesquisa list.
     */
    private void AtualizarLista() {

        AlertasRepository repository = new AlertasRepository(getContext());

        alertaModels = repository.SelecionarTodos();

        Pesquisar(alertaModels);

        // The count is of the filtered alerts, not of all stored ones.
        qtdNoti.setText(pesquisa.size() + "");

        NotificationsListViewAdapter adapter = new NotificationsListViewAdapter(getContext(), pesquisa);
        listViewNotificacoes.setAdapter(adapter);
    }
}
