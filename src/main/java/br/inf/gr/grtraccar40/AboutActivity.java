/*
 * Shows the app name and the build's version name on the about screen, filled once when the
 * activity is created.
 */
package br.inf.gr.grtraccar40;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.txtAppName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.txtVersion)).setText(BuildConfig.VERSION_NAME);
    }
}
