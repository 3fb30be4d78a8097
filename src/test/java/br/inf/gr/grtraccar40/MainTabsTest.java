/*
 * Checks MainActivity's bottom navigation. Each tab shows its fragment in the container and
 * selects its icon, and Back revisits tabs in the reverse order of visits until it finishes the
 * activity from the home tab. It also checks that recreating the activity keeps both the shown tab
 * and the back history.
 */
package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.inf.gr.grtraccar40.Fragment.ConfiguracoesFragment;
import br.inf.gr.grtraccar40.Fragment.DevicesFragment;
import br.inf.gr.grtraccar40.Fragment.MapFragment;
import br.inf.gr.grtraccar40.Fragment.NotificacoesFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 3: the bottom navigation of MainActivity and Back through the visited tabs. */
public class MainTabsTest extends ScreensTest {

    /**
     * Checks the container's fragment type and visibility and the navigation's selected item
     * together, so a fragment and icon that disagree fail the test.
     */
    private static void assertShown(MainActivity activity, Class<? extends Fragment> type, int icon) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.containerForFragment);
        assertTrue(type.isInstance(shown) && shown.isVisible());
        assertEquals(icon, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void tabsOpenAndBackWalksThemBack() throws Exception {
        MainActivity activity = openMain();
        assertShown(activity, DevicesFragment.class, R.id.navigation_home);
        tab(activity, R.id.action_mapa);
        assertShown(activity, MapFragment.class, R.id.action_mapa);
        tab(activity, R.id.action_notifications);
        assertShown(activity, NotificacoesFragment.class, R.id.action_notifications);
        tab(activity, R.id.action_configurar);
        assertShown(activity, ConfiguracoesFragment.class, R.id.action_configurar);

        // Back retraces the visits in reverse: Notifications, then Map, then Devices.
        activity.onBackPressed();
        assertShown(activity, NotificacoesFragment.class, R.id.action_notifications);
        activity.onBackPressed();
        assertShown(activity, MapFragment.class, R.id.action_mapa);
        activity.onBackPressed();
        assertShown(activity, DevicesFragment.class, R.id.navigation_home);
        assertFalse(activity.isFinishing());
        // Back on the home tab finishes the activity instead of looping.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheTabShown() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tab(controller.get(), R.id.action_notifications);
        // recreate() destroys and rebuilds the activity as a rotation would, restoring it from
        // saved state.
        controller.recreate();
        assertShown(controller.get(), NotificacoesFragment.class, R.id.action_notifications);
        // Two back-stack entries survive recreation, so Back still has the history from before it.
        assertEquals(2, controller.get().getSupportFragmentManager().getBackStackEntryCount());

        controller.get().onBackPressed();
        assertShown(controller.get(), DevicesFragment.class, R.id.navigation_home);
        RecyclerView list = controller.get().findViewById(R.id.listView);
        // The devices list on the home tab is filled again after recreation, with the three
        // devices from the server.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }
}
