/*
 * Opens a session the way LoginFragment does, by waiting for MainApplication.getServiceAsync to
 * report ready, and only then builds MainActivity. The tab and menu helpers idle the main looper
 * after each action, so work the screen posts finishes before the test asserts. menuItem reads an
 * item's state without triggering it.
 */
package br.inf.gr.grtraccar40;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.Toolbar;

import br.inf.gr.grtraccar40.APIService.WebService;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import okhttp3.OkHttpClient;
import org.robolectric.Robolectric;
import retrofit2.Retrofit;

/** Base of the screen tests: the session opened as LoginFragment opens it, then MainActivity. */
public abstract class ScreensTest extends AppTest {

    protected MainActivity openMain() throws Exception {
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        final boolean[] ready = {false};
        ((MainApplication) app).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                ready[0] = true;
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
        waitFor(() -> ready[0]);
        // Built only after the service is ready, so the activity starts with an open session.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, such as the first tab's loading.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Taps a bottom navigation tab. */
    protected static void tab(MainActivity activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        shadowOf(getMainLooper()).idle();
    }

    /** Picks an item of the options menu shown in the toolbar. */
    protected static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction runs the item's handler just as a tap would.
        shadowOf(getMainLooper()).idle();
    }

    protected static android.view.MenuItem menuItem(MainActivity activity, int id) {
        // Returns null if the toolbar menu has no item with this id.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }
}
