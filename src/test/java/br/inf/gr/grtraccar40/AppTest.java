package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.SupportMapFragment;

import stubserver.TrackingServer;

/**
 * Base of the app's tests: the tracking-server stand-in on 127.0.0.1, its address saved as the
 * settings dialog saves it, and the sample user's login saved as LoginFragment saves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected TrackingServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
        app = RuntimeEnvironment.getApplication();
        login("admin@example.com", "admin");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        SupportMapFragment.readyDelayMillis = 0;
        // One Application a process on a phone; here each test has its own, so the next one gets a
        // LocalBroadcastManager without this one's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void login(String email, String password) {
        app.getSharedPreferences("APP_PREF", 0).edit()
                .putString("url", server.url())
                .putString("email", email)
                .putString("password", password)
                .apply();
    }

    /** Runs the main looper until the condition holds, while the server answers on its threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Lets the server's answers and socket messages arrive for half a second. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
