/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is saved through
 * AlertasRepository and then posted as a system notification that opens LoginApp. Token changes go
 * to preferences and, by local broadcast, to DevicesFragment.
 */
package br.inf.gr.grtraccar40;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.inf.gr.grtraccar40.Fragment.DevicesFragment;
import br.inf.gr.grtraccar40.Model.AlertaModel;
import br.inf.gr.grtraccar40.Repository.AlertasRepository;
import br.inf.gr.grtraccar40.Util.Tools;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

/**
 * Push messages: each one is stored as an alert and shown as a notification; a new token is kept
 * in "APP_PREF" and broadcast so that the map registers it with the user.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Saved so that MainApplication can resend it when the map later broadcasts its login
        // event; the direct broadcast reaches the map only if it is listening now.
        getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putString("token", token).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(DevicesFragment.EVENT_TOKEN).putExtra(DevicesFragment.KEY_TOKEN, token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The notification body takes precedence, and a data-only message uses its "body" key.
        // Without either, the message is neither stored nor shown.
        String texto = remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("body");
        if (texto == null) {
            return;
        }
        new AlertasRepository(this).Salvar(new AlertaModel(texto, new Tools().FormataData(new Date())));

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String canal = getString(R.string.notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so this runs for each
            // message.
            manager.createNotificationChannel(new NotificationChannel(canal, canal, NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent abrir = PendingIntent.getActivity(this, 0, new Intent(this, LoginApp.class), PendingIntent.FLAG_IMMUTABLE);
        // The current time in milliseconds, cut to an int, gives each notification its own id, so
        // a new one does not replace the last. Two notifications in the same millisecond would
        // share an id.
        manager.notify((int) System.currentTimeMillis(), new NotificationCompat.Builder(this, canal)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(texto)
                .setContentIntent(abrir)
                .setAutoCancel(true)
                .build());
    }
}
