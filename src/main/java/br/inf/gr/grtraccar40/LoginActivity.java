/*
 * Hosts LoginFragment in the login screen's container.
 */
package br.inf.gr.grtraccar40;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.inf.gr.grtraccar40.Fragment.LoginFragment;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LoginFragment())
                    .commit();
        }
    }
}
