package br.inf.gr.grtraccar40.Util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import br.inf.gr.grtraccar40.R;

public class GerarIcone {

    /**
     * Decodes a Base64 image (a data URI or the bare Base64 text); an undecodable one gives the
     * app's icon.
     */
    public Bitmap decodeString2Bitmap(Resources resources, String dados) {
        try {
            byte[] bytes = Base64.decode(dados.substring(dados.indexOf(',') + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
    }
}
