/*
 * Tests the toolbar options menu on the Devices, Map and Notifications tabs, using ScreensTest's
 * openMain, tab and menu helpers. The change-password tests drive the dialog through its positive
 * button. They then check both the saved preference and the user record on the test server, so a
 * refused entry must change neither. The logout tests set the "authenticated" flag first and then
 * check that logout clears the preferences and the session user. They also check that the login
 * screen it starts stays put.
 */
package br.inf.gr.grtraccar40;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: the options menu of the Devices, Map and Notifications tabs; change password. */
public class MenuTest extends ScreensTest {

    /**
     * The tabs that every menu test loops over; the menu must work the same on each of them.
     */
    private static final int[] TABS = {R.id.navigation_home, R.id.action_mapa, R.id.action_notifications};

    /**
     * Resetting the shadow's dialog record first means the dialog returned is the one this menu
     * pick opened, not one left over from an earlier loop pass. executePendingTransactions lets a
     * dialog shown through the framework fragment manager attach before it is read.
     */
    private AlertDialog changePassword(MainActivity activity) {
        ShadowAlertDialog.reset();
        menu(activity, R.id.change_password);
        activity.getFragmentManager().executePendingTransactions();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills both fields and presses the positive button; a refused entry leaves the dialog open,
     * so the same dialog can be submitted again.
     */
    private static void submit(AlertDialog dialog, String senha, String confirmacao) {
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(senha);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(confirmacao);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changePasswordRefusesEmptyOrMismatchedAndSavesOtherwise() throws Exception {
        // The private "APP_PREF" file is where the app keeps the saved password that the final
        // check polls.
        SharedPreferences preferences = app.getSharedPreferences("APP_PREF", 0);
        AlertDialog dialog = changePassword(openMain());
        submit(dialog, "", "");
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        submit(dialog, "nova1", "nova2");
        assertEquals(app.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        // After both refusals the dialog is still open and the server still holds "admin", so
        // neither refusal sent anything.
        assertTrue(dialog.isShowing());
        assertEquals("admin", server.user(1).get("password").asText());

        submit(dialog, "nova1", "nova1");
        // Saving happens asynchronously, so the test polls until the preference holds the new
        // password before reading the server record.
        waitFor(() -> "nova1".equals(preferences.getString("password", null)));
        assertEquals("nova1", server.user(1).get("password").asText());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void everyTabOffersTheMenu() throws Exception {
        MainActivity activity = openMain();
        for (int tab : TABS) {
            tab(activity, tab);
            menu(activity, R.id.action_suporte);
            // The support item starts an activity whose data URI carries a "text" query parameter,
            // and that parameter must end with a newline followed by the server URL.
            Intent support = shadowOf(app).getNextStartedActivity();
            assertTrue(support.getData().getQueryParameter("text").endsWith("\n" + server.url()));
            assertTrue(changePassword(activity).isShowing());
            // Dismissed so the next tab starts without a dialog left open.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void readOnlyUserHasNoChangePassword() throws Exception {
        // The viewer account must lose change password on every tab while logout stays visible.
        login("viewer@example.com", "viewer");
        MainActivity activity = openMain();
        for (int tab : TABS) {
            tab(activity, tab);
            assertFalse(menuItem(activity, R.id.change_password).isVisible());
            assertTrue(menuItem(activity, R.id.action_logout).isVisible());
        }
    }

    private void assertLogoutSignsOut(int tab) throws Exception {
        login("admin@example.com", "admin");
        SharedPreferences preferences = app.getSharedPreferences("APP_PREF", 0);
        // Set to true first, so a later false proves that logout wrote it; the check's default of
        // true means a key that was merely removed would also fail.
        preferences.edit().putBoolean("authenticated", true).apply();
        MainActivity activity = openMain();
        tab(activity, tab);
        // Drops activities started during setup, so the next started activity is the one logout
        // launches.
        shadowOf(app).clearNextStartedActivities();
        menu(activity, R.id.action_logout);
        assertTrue(activity.isFinishing());
        assertFalse(preferences.getBoolean("authenticated", true));
        assertNull(preferences.getString("password", null));
        assertNull(((MainApplication) app).getSessionUser());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen stays: it does not sign in by itself.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        // The sleep and idle give delayed or background work in LoginActivity time to reach the
        // main looper; if no activity follows, it did not sign in again.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logoutSignsOut() throws Exception {
        // Two tabs run in one test; each call logs in again, so the second run starts from a fresh
        // session.
        assertLogoutSignsOut(R.id.navigation_home);
        assertLogoutSignsOut(R.id.action_mapa);
    }

    @Test
    public void logoutFromNotificationsSignsOut() throws Exception {
        assertLogoutSignsOut(R.id.action_notifications);
    }
}
