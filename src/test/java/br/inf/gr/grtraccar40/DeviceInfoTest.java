package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.inf.gr.grtraccar40.Dialog.SendDeviceCommand;
import br.inf.gr.grtraccar40.Model.Position;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 10: DevicesInfoActivity and the SendDeviceCommand dialog against the server stand-in. */
public class DeviceInfoTest extends AppTest {

    private DevicesInfoActivity open(String deviceId) throws Exception {
        DevicesInfoActivity activity = Robolectric.buildActivity(DevicesInfoActivity.class,
                new Intent(app, DevicesInfoActivity.class).putExtra("deviceId", deviceId)).setup().get();
        // The direction label is empty until a position has been displayed, so any text there
        // shows the first load is done.
        waitFor(() -> text(activity, R.id.txtDirection).length() > 0);
        return activity;
    }

    private static String text(DevicesInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The attributes table as "Key" -> "value". */
    static Map<String, String> attributes(Activity activity) {
        Map<String, String> rows = new HashMap<>();
        TableLayout table = activity.findViewById(R.id.deviceAttr);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Column 0 of each row is the key and column 2 the value; column 1 is skipped.
            rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(2)).getText().toString());
        }
        return rows;
    }

    /** Picks an item of the command dialog shown by the activity. */
    private static void sendCommand(int item) {
        // The latest AlertDialog is the command list that SendDeviceCommand shows. Item 0 sends
        // engineStop and item 1 sends engineResume.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void showsDeviceFormatsAttributesAndRefreshesEveryFiveSeconds() throws Exception {
        // Saving "motion" under ui_hide before opening makes the Motion row disappear, as the
        // check further down shows.
        app.getSharedPreferences("APP_PREF", 0).edit().putString("ui_hide", "motion").apply();
        DevicesInfoActivity activity = open("1");

        assertEquals("Caminhão 01", activity.getTitle().toString());
        assertEquals("Rastreador A", text(activity, R.id.txtDeviceModel));
        // Device 1 is online, so the status text is "Online" in green.
        assertEquals("Online", text(activity, R.id.txtDeviceStatus));
        assertEquals(app.getColor(R.color.green), ((TextView) activity.findViewById(R.id.txtDeviceStatus)).getCurrentTextColor());
        assertEquals("+5511990000001", text(activity, R.id.txtSimNumber));
        // Matches the "dd-MM-yyyy hh:mm:ss a" form of Tools.FormataData, such as "05-03-2024
        // 02:07:09 PM".
        assertTrue(text(activity, R.id.txtLastUpdate).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
        assertEquals("181.31 km", text(activity, R.id.txtOdometer));
        assertEquals("-23.41689", text(activity, R.id.txtLat));
        // Device 1's sample course lies in 105–164.9, which gives SE.
        assertEquals("SE", text(activity, R.id.txtDirection));
        assertEquals("Avenida Guarulhos, 500 - Guarulhos", text(activity, R.id.txtAddress));
        Map<String, String> rows = attributes(activity);
        assertEquals("181.31 km", rows.get("TotalDistance"));
        assertEquals("0.46 km", rows.get("Distance"));
        assertEquals("252 hr", rows.get("Hours"));
        assertEquals("Desligada", rows.get("Ignition"));
        assertEquals("86", rows.get("BatteryLevel"));
        assertFalse(rows.containsKey("Motion"));

        Map<String, Object> attrs = new HashMap<>();
        attrs.put("ignition", true);
        attrs.put("motion", true);
        // A new position with course 200 and ignition on. 200 lies in 195–254.9, so the label
        // should change to SW.
        server.addPosition(1, -23.42, -46.21, 20, 200, attrs);
        // Moves the looper clock on by five seconds so the refresh timer fires and fetches the new
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "SW".equals(text(activity, R.id.txtDirection)));
        assertEquals("Ligada", attributes(activity).get("Ignition"));
        // The new position carries no address, so the label is emptied rather than kept from the
        // previous position.
        assertEquals("", text(activity, R.id.txtAddress));
    }

    @Test
    public void leavingTheScreenStopsItsRefresh() throws Exception {
        ActivityController<DevicesInfoActivity> controller = Robolectric.buildActivity(DevicesInfoActivity.class,
                new Intent(app, DevicesInfoActivity.class).putExtra("deviceId", "1")).setup();
        DevicesInfoActivity activity = controller.get();
        waitFor(() -> text(activity, R.id.txtDirection).length() > 0);
        // Destroys the screen before a new position exists, so any refresh left running would be
        // the only thing to show it.
        controller.pause().stop().destroy();

        server.addPosition(1, -23.42, -46.21, 20, 200, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        // SE is still shown after five seconds and a settle, so no refresh ran once the activity
        // was destroyed.
        assertEquals("SE", text(activity, R.id.txtDirection));
    }

    @Test
    public void directionFromCourseAtEachGroupBoundary() throws Exception {
        DevicesInfoActivity activity = open("1");
        // Each course sits on a side of a group edge. N covers below 15 and from 345, NE 15–74.9,
        // E 75–104.9, SE 105–164.9, S 165–194.9, SW 195–254.9, W 255–284.9 and NW 285–344.9. So
        // 14.9 gives N, 15 gives NE, and 360 gives N again.
        double[] courses = {0, 14.9, 15, 74.9, 75, 104.9, 105, 164.9, 165, 194.9, 195, 254.9, 255, 284.9, 285, 344.9, 345, 360};
        String[] expected = {"N", "N", "NE", "NE", "E", "E", "SE", "SE", "S", "S", "SW", "SW", "W", "W", "NW", "NW", "N", "N"};
        for (int i = 0; i < courses.length; i++) {
            Position position = new Position();
            position.setFixTime(new java.util.Date());
            position.setCourse(courses[i]);
            // Calls displayPos directly, with no server involved, so only the course decides the
            // label.
            activity.displayPos(position);
            assertEquals("course " + courses[i], expected[i], text(activity, R.id.txtDirection));
        }
    }

    @Test
    public void commandButtonSendsBlockAndUnblock() throws Exception {
        DevicesInfoActivity activity = open("1");
        View button = activity.findViewById(R.id.send_command);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // Runs the pending fragment transaction so the dialog is showing before an item is picked.
        activity.getFragmentManager().executePendingTransactions();
        sendCommand(0);
        waitFor(() -> server.commands().size() == 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The server accepted the command, and the activity confirms it with this toast.
        assertEquals("Comando enviado", ShadowToast.getTextOfLatestToast());

        button.performClick();
        activity.getFragmentManager().executePendingTransactions();
        sendCommand(1);
        waitFor(() -> server.commands().size() == 2);
        assertEquals("engineStop", server.commands().get(0).get("type").asText());
        assertEquals("engineResume", server.commands().get(1).get("type").asText());
        // The command carries the screen's device as a number, so the "1" extra reaches the server
        // as 1.
        assertEquals(1, server.commands().get(1).get("deviceId").asLong());
    }

    @Test
    public void readOnlyUserHasNoCommandButtonAndTheServerRefusesTheCommand() throws Exception {
        // Signs in as the read-only sample user, whose device 2 shows a yellow status.
        login("viewer@example.com", "viewer");
        DevicesInfoActivity activity = open("2");
        assertEquals(View.GONE, activity.findViewById(R.id.send_command).getVisibility());
        assertEquals(app.getColor(R.color.yellow), ((TextView) activity.findViewById(R.id.txtDeviceStatus)).getCurrentTextColor());

        // The command button is hidden for this user, so the dialog is shown by hand, with its
        // "deviceID" argument, to reach the server anyway.
        SendDeviceCommand dialog = new SendDeviceCommand();
        Bundle args = new Bundle();
        args.putString("deviceID", "2");
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "sendDeviceCommand_tag");
        activity.getFragmentManager().executePendingTransactions();
        sendCommand(1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The server's refusal shows as its status code and message, and no command is recorded.
        assertEquals("400: Read-only user", ShadowToast.getTextOfLatestToast());
        assertTrue(server.commands().isEmpty());
    }
}
