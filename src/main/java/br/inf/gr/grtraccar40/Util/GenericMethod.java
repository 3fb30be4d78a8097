package br.inf.gr.grtraccar40.Util;

public class GenericMethod {

    /**
     * First letter in upper case, e.g. "online" gives "Online".
     */
    public static String capitalize(String texto) {
        if (texto == null || texto.isEmpty()) {
            return texto;
        }
        return texto.substring(0, 1).toUpperCase() + texto.substring(1);
    }
}
