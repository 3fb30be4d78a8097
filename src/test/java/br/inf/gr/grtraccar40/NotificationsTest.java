/*
 * Feeds MessagingService with RemoteMessage bundles, then reads the results from AlertasRepository
 * and from the shadow NotificationManager. It also checks the Notifications tab's list, count
 * label, search field and buttons. Alerts pushed before openMain are what the tab loads, and the
 * repository returns them newest first. Token tests listen on LocalBroadcastManager for the token
 * event that DevicesFragment defines.
 */
package br.inf.gr.grtraccar40;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.grtraccar40.Fragment.DevicesFragment;
import br.inf.gr.grtraccar40.Model.AlertaModel;
import br.inf.gr.grtraccar40.Repository.AlertasRepository;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 17 and 18: push messages stored as alerts, and the Notifications tab showing them. */
public class NotificationsTest extends ScreensTest {

    /**
     * One service per test instance, created through Robolectric so its onCreate has run before
     * messages arrive.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

    /**
     * With notification set, the bundle carries the keys the Firebase library reads as a
     * notification payload: "gcm.n.e" marks it and "gcm.n.body" is its text. Otherwise it is a
     * data message with a "body" key, or with no keys at all when body is null.
     */
    private void push(String body, boolean notification) {
        Bundle bundle = new Bundle();
        if (notification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        } else if (body != null) {
            bundle.putString("body", body);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private List<String> alertas() {
        List<String> textos = new ArrayList<>();
        // Keeps the repository's order, which the tests expect to be newest first.
        for (AlertaModel alerta : new AlertasRepository(app).SelecionarTodos()) textos.add(alerta.getRa_alerta());
        return textos;
    }

    /**
     * Pushes data messages before opening the screen, so the alerts are already stored when the
     * tab loads.
     */
    private MainActivity notificationsTab(String... alertas) throws Exception {
        for (String alerta : alertas) push(alerta, false);
        MainActivity activity = openMain();
        tab(activity, R.id.action_notifications);
        return activity;
    }

    private static String count(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvqtdnoti)).getText().toString();
    }

    @Test
    public void pushMessagesAreStoredAndNotified() {
        push("Ignição ligada", true);
        push("Alarme SOS", false);
        // A data message with no body stores nothing, which is why only two alerts follow.
        push(null, false);
        assertEquals(List.of("Alarme SOS", "Ignição ligada"), alertas());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each stored message, whether a notification or a data message, produced exactly one
        // system notification.
        assertEquals(2, shown.size());
        List<String> textos = new ArrayList<>();
        for (Notification n : shown) textos.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(true, textos.containsAll(alertas()));
    }

    @Test
    public void newTokenIsKeptAndBroadcastAgainOnLogin() {
        List<String> tokens = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(DevicesFragment.KEY_TOKEN));
            }
        }, new IntentFilter(DevicesFragment.EVENT_TOKEN));
        service.onNewToken("token-novo");
        // Runs the main looper so the queued local broadcast reaches the receiver.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("token-novo"), tokens);
        assertEquals("token-novo", app.getSharedPreferences("APP_PREF", 0).getString("token", null));
        // A login event makes the app send the kept token again, so the receiver records it a
        // second time.
        broadcasts.sendBroadcast(new Intent(DevicesFragment.EVENT_LOGIN));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("token-novo", "token-novo"), tokens);
    }

    @Test
    public void tabListsAlertsWithCountAndRefreshes() throws Exception {
        MainActivity activity = notificationsTab("Ignição ligada", "Alarme SOS");
        ListView list = activity.findViewById(R.id.listViewAlertas);
        assertEquals("2", count(activity));
        // Newest first: the alert pushed second heads the list.
        assertEquals("Alarme SOS", ((AlertaModel) list.getAdapter().getItem(0)).getRa_alerta());
        push("Excesso de velocidade", true);
        // Refresh reloads from the repository, so an alert pushed while the tab is open appears
        // without reopening it.
        activity.findViewById(R.id.btAtualizar).performClick();
        assertEquals("3", count(activity));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void searchKeepsAlertsStartingWithTheTextIgnoringCase() throws Exception {
        MainActivity activity = notificationsTab("Ignição ligada", "SOS", "Veículo com ignição ligada", "IGNIÇÃO desligada");
        EditText pesquisar = activity.findViewById(R.id.eTextPesquisar);
        // "igniç" keeps only alerts that begin with it in any case. It drops "Veículo com ignição
        // ligada", which merely contains it, and "SOS", so two remain, newest first.
        pesquisar.setText("igniç");
        assertEquals("2", count(activity));
        ListView list = activity.findViewById(R.id.listViewAlertas);
        assertEquals("IGNIÇÃO desligada", ((AlertaModel) list.getAdapter().getItem(0)).getRa_alerta());
        assertEquals("Ignição ligada", ((AlertaModel) list.getAdapter().getItem(1)).getRa_alerta());
        // An empty search brings back all four.
        pesquisar.setText("");
        assertEquals("4", count(activity));
    }

    @Test
    public void clearAllEmptiesTheList() throws Exception {
        MainActivity activity = notificationsTab("Ignição ligada", "Alarme SOS");
        activity.findViewById(R.id.buttonLimpar).performClick();
        assertEquals("0", count(activity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewAlertas)).getAdapter().getCount());
        // Clearing also deletes the stored rows, not just the list on screen.
        assertEquals(List.of(), alertas());
    }
}
