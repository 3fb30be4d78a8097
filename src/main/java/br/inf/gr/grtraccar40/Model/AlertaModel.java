package br.inf.gr.grtraccar40.Model;

/**
 * An alert received by push message: its text and the time it arrived.
 */
public class AlertaModel {

    private String ra_alerta;
    private String ra_data;

    public AlertaModel(String ra_alerta, String ra_data) {
        this.ra_alerta = ra_alerta;
        this.ra_data = ra_data;
    }

    public String getRa_alerta() { return ra_alerta; }

    public String getRa_data() { return ra_data; }
}
