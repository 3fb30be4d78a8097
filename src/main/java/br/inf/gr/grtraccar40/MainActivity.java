/*
 * Hosts four tabs behind a bottom navigation bar. Each tab selection puts a new fragment, tagged
 * FRAGMENT_A to FRAGMENT_D, into one container and pushes the change onto the back stack. Back on
 * the visible home tab closes the activity. Back on any other tab pops the stack and then
 * re-selects the icon of whichever tagged fragment is now visible. noReplaceFragment is raised
 * around that re-selection: setSelectedItemId calls the selection listener, and the flag stops the
 * listener from pushing another fragment.
 */
package br.inf.gr.grtraccar40;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.inf.gr.grtraccar40.Fragment.ConfiguracoesFragment;
import br.inf.gr.grtraccar40.Fragment.DevicesFragment;
import br.inf.gr.grtraccar40.Fragment.MapFragment;
import br.inf.gr.grtraccar40.Fragment.NotificacoesFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    private FrameLayout flContainerForFragment;
    BottomNavigationView navigation;
    private static final String FRAGMENT_A = "FRAGMENT_A";
    private static final String FRAGMENT_B = "FRAGMENT_B";
    private static final String FRAGMENT_C = "FRAGMENT_C";
    private static final String FRAGMENT_D = "FRAGMENT_D";
    /**
     * Set to true only briefly inside managerIconsOfBottomNavigation; while it is true, a tab
     * selection only moves the icon.
     */
    private boolean noReplaceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AcessoOnLine();
    }

    private void AcessoOnLine() {

        flContainerForFragment = findViewById(R.id.containerForFragment);
        navigation = findViewById(R.id.navigation);
        // The listener must be set before the first fragment loads, so that taps at any time go
        // through managerFragment.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // The home tab is also added to the back stack. onBackPressed closes the activity when
        // home is visible, so this entry is never popped. A tab restored with its back stack, as
        // after a rotation, stays shown.
        if (getSupportFragmentManager().findFragmentById(R.id.containerForFragment) == null) {
            managerFragment(new DevicesFragment(), FRAGMENT_A);
        }
    }

    /**
     * Each case returns true so the bar shows the tapped item as selected, even when
     * noReplaceFragment skipped the swap; unknown ids return false and leave the selection
     * unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_home:

                    if (!MainActivity.this.noReplaceFragment) {
                        DevicesFragment devicesFragment = new DevicesFragment();
                        managerFragment(devicesFragment, FRAGMENT_A);
                    }
                    return true;

                case R.id.action_mapa:
                    if (!MainActivity.this.noReplaceFragment) {
                        MapFragment mapFragment = new MapFragment();
                        managerFragment(mapFragment, FRAGMENT_B);
                    }
                    return true;

                case R.id.action_notifications:
                    if (!MainActivity.this.noReplaceFragment) {
                        NotificacoesFragment notificationFragment = new NotificacoesFragment();
                        managerFragment(notificationFragment, FRAGMENT_C);
                    }
                    return true;

                case R.id.action_configurar:
                    if (!MainActivity.this.noReplaceFragment) {
                        ConfiguracoesFragment configuracoesFragment = new ConfiguracoesFragment();
                        managerFragment(configuracoesFragment, FRAGMENT_D);
                    }

                    return true;
            }
            return false;
        }
    };

    //manager the display of the fragment
    private void managerFragment(Fragment fragmentClass, String TagFragment) {
        FragmentManager FManager = getSupportFragmentManager();
        FragmentTransaction FragmentTrans = FManager.beginTransaction();
        // Replace removes whatever fragment the container held, so only one tab's fragment is
        // attached at a time; a fresh instance is made on every tap, even on the tab already
        // shown.
        FragmentTrans.replace(R.id.containerForFragment, fragmentClass, TagFragment);
        // Every tap adds a back stack entry, so repeated taps between tabs make back step through
        // them in order.
        FragmentTrans.addToBackStack(null);
        FragmentTrans.commit();
    }

    @Override
    public void onBackPressed() {

        FragmentManager FManager = getSupportFragmentManager();
        Fragment homeFragment = FManager.findFragmentByTag(FRAGMENT_A);

        // Checks the tag, not the instance, because each home tap creates a new DevicesFragment
        // under the same tag.
        if (homeFragment != null && homeFragment.isVisible()) {

            finish();
        } else {
            super.onBackPressed();
            // After the pop, the bar would still show the tab that was just left, so the icon is
            // matched to the fragment now visible.
            managerIconsOfBottomNavigation(FManager);
        }
    }

    /**
     * Looks at the four tags in turn and selects the icon of the visible one; if none is visible,
     * the selection stays as it was.
     */
    private void managerIconsOfBottomNavigation(FragmentManager FManager) {

        /*Based on this information let's manage the Bottom Navigation transaction and select the correct option*/

        Fragment homeFragment = FManager.findFragmentByTag(FRAGMENT_A);
        if (homeFragment != null && homeFragment.isVisible()) {
            // Raised before setSelectedItemId, whose listener call would otherwise push a new
            // fragment and undo the pop; it is lowered right after so later taps work normally.
            noReplaceFragment = true; //Maintains the fragment
            navigation.setSelectedItemId(R.id.navigation_home); //Set which icon is selected
            noReplaceFragment = false; //Enables to replace the fragment
        }

        Fragment mapaFragment = FManager.findFragmentByTag(FRAGMENT_B);
        if (mapaFragment != null && mapaFragment.isVisible()) {
            noReplaceFragment = true; //Maintains the fragment
            navigation.setSelectedItemId(R.id.action_mapa); //Set which icon is selected
            noReplaceFragment = false;  //Enables to replace the fragment
        }

        Fragment notifyFragment = FManager.findFragmentByTag(FRAGMENT_C);
        if (notifyFragment != null && notifyFragment.isVisible()) {
            noReplaceFragment = true; //Maintains the fragment
            navigation.setSelectedItemId(R.id.action_notifications); //Set which icon is selected
            noReplaceFragment = false;  //Enables to replace the fragment
        }

        Fragment configFragment = FManager.findFragmentByTag(FRAGMENT_D);
        if (configFragment != null && configFragment.isVisible()) {
            noReplaceFragment = true; //Maintains the fragment
            navigation.setSelectedItemId(R.id.action_configurar); //Set which icon is selected
            noReplaceFragment = false;  //Enables to replace the fragment
        }
    }
}
