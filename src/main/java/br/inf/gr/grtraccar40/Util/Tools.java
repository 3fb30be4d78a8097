package br.inf.gr.grtraccar40.Util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

    /**
     * Makes a text safe for a URL query, such as the support message.
     */
    public static String TrocaCaracteresEspeciais(String texto) {
        return Uri.encode(texto);
    }

    public static Bitmap getBitmapHttp(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public String FormataData(Date data) {
        return new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(data);
    }

    /**
     * The text shared for a device: its name, contact and a map link to the point.
     */
    public String CompartilharRota(double latitude, double longitude, String nome, String contato) {
        return nome + "\n" + (contato == null ? "" : contato + "\n")
                + "https://www.google.com/maps/search/?api=1&query=" + latitude + "," + longitude;
    }

    /**
     * Shows a wait dialog with the message, closing the one passed in, and returns it.
     */
    public Dialog DialogEspera(Dialog dialog, Context context, String mensagem) {
        if (dialog != null) {
            dialog.dismiss();
        }
        ProgressDialog espera = new ProgressDialog(context);
        espera.setMessage(mensagem);
        espera.setCancelable(true);
        espera.show();
        return espera;
    }
}
