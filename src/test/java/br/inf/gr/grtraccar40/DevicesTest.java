package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import br.inf.gr.grtraccar40.Util.Tools;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 20 and 21: the Devices tab's list, search, tap and options menu; About; web view. */
public class DevicesTest extends ScreensTest {

    private RecyclerView list(MainActivity activity, int rows) throws Exception {
        RecyclerView list = activity.findViewById(R.id.listView);
        // getChildCount counts only the rows laid out, so waiting on it also waits for the adapter
        // to be filled and drawn.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.txtName));
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.txtName).equals(name)) return list.getChildAt(i);
        }
        // The missing name is the error's message, so a failed lookup says which row was not
        // found.
        throw new AssertionError(name);
    }

    @Test
    public void rowsShowDevicesAndATapTracksOne() throws Exception {
        // Moto Entregas shows a speed and the default static marker. Caminhão 01 is online and
        // shows the online car marker and its address.
        RecyclerView list = list(openMain(), 3);
        View moto = row(list, "Moto Entregas");
        assertEquals("14.8 km/h", text(moto, R.id.txtSpeed));
        assertFalse(text(moto, R.id.txtTime).isEmpty());
        assertEquals(R.drawable.marker_default_static,
                shadowOf(((ImageView) moto.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
        View truck = row(list, "Caminhão 01");
        assertEquals("Avenida Guarulhos, 500 - Guarulhos", text(truck, R.id.txtAddress));
        assertEquals(R.drawable.marker_car_online,
                shadowOf(((ImageView) truck.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());

        // Carro Ana is device 2, so tapping its row starts TrackDeviceActivity with deviceId "2".
        assertEquals("2", tap(list, row(list, "Carro Ana")));
    }

    /** Taps the row as a finger does; returns the deviceId of the TrackDeviceActivity opened. */
    private String tap(RecyclerView list, View row) {
        // A point 10 pixels inside the row's top-left corner, so the touch lands on that row.
        float x = row.getX() + 10, y = row.getY() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // ACTION_UP comes 50 ms after ACTION_DOWN, which is too quick for a long press, so this
        // counts as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent track = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackDeviceActivity.class.getName(), track.getComponent().getClassName());
        return track.getStringExtra("deviceId");
    }

    @Test
    public void longPressOnARowOpensTheDeviceInfo() throws Exception {
        RecyclerView list = list(openMain(), 3);
        View row = row(list, "Moto Entregas");
        float x = row.getX() + 10, y = row.getY() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock moves on by a second between down and up, so the long-press timeout
        // passes first.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicesInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("3", info.getStringExtra("deviceId"));
        // No second activity starts, so releasing after a long press does not also count as a tap.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private static SearchView search(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            // The search box is the action view of a toolbar menu item, so each item's view is
            // checked for a SearchView.
            if (toolbar.getMenu().getItem(i).getActionView() instanceof SearchView) {
                return (SearchView) toolbar.getMenu().getItem(i).getActionView();
            }
        }
        throw new AssertionError("no search box");
    }

    @Test
    public void searchFiltersByNameAndShortSubmitWarns() throws Exception {
        MainActivity activity = openMain();
        RecyclerView list = list(activity, 3);
        SearchView search = search(activity);
        // "ca" keeps Caminhão 01 and Carro Ana but not Moto Entregas, so the lowercase query also
        // matches names that begin with "Ca".
        search.setQuery("ca", false);
        list(activity, 2);
        assertTrue(names(list).containsAll(List.of("Caminhão 01", "Carro Ana")));
        search.setQuery("Moto", false);
        list(activity, 1);
        assertEquals("Moto Entregas", names(list).get(0));
        assertEquals("3", tap(list, list.getChildAt(0)));
        // An empty query brings back all three rows.
        search.setQuery("", false);
        list(activity, 3);

        // Submitting the query, rather than only typing it, shows the search_device toast.
        search.setQuery("Ana", true);
        assertEquals(app.getString(R.string.search_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingBeforeTheDevicesArriveKeepsTheTab() throws Exception {
        openMain().finish();
        MainActivity activity;
        synchronized (server) { // the server answers no request until the block ends
            // Builds the screen and types a query while the device requests are held, so the text
            // arrives before any device does.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(getMainLooper()).idle();
            search(activity).setQuery("Ana", false);
        }
        // All three rows show after the answers arrive, even though "Ana" was typed earlier, and
        // the next query still filters.
        RecyclerView list = list(activity, 3);
        search(activity).setQuery("Moto", false);
        list(activity, 1);
        assertEquals("Moto Entregas", names(list).get(0));
    }

    @Test
    public void backWhileTheDevicesLoadClosesWithoutACrash() throws Exception {
        openMain().finish();
        synchronized (server) { // the server answers no request until the block ends
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Goes back and destroys the screen while its requests wait on the held server.
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
        }
        // Lets the held answers reach the destroyed screen. The test passes when nothing throws.
        settle();
    }

    @Test
    public void menuOpensSupportAboutAndWebView() throws Exception {
        MainActivity activity = openMain();
        list(activity, 3);
        menu(activity, R.id.action_suporte);
        Intent support = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The support message is the string resource, the app name, and on the next line the
        // server address saved by login.
        String message = app.getString(R.string.mensagem_whatsapp) + " " + app.getString(R.string.app_name) + "\n" + server.url();
        assertEquals("https://api.whatsapp.com/send?phone=" + app.getString(R.string.num_telefone_whatsapp)
                + "&text=" + Tools.TrocaCaracteresEspeciais(message), support.getDataString());
        // Decoding the link's text parameter gives the message back unchanged, so the encoding
        // loses nothing.
        assertEquals(message, support.getData().getQueryParameter("text"));
        menu(activity, R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.txtAppName)).getText().toString());
        // The About screen shows the app name and the build's version name.
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        menu(activity, R.id.web_view);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The web view loads the server address that AppTest.login saved under "url".
        assertEquals(server.url(), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
