/*
 * Plain holder read and written through ConfigRepository. In ConfiguracoesFragment the "pedeSenha"
 * row keeps its on/off value in ra_informacao and the password in ra_complemento.
 */
package br.inf.gr.grtraccar40.Model;

/**
 * One row of the app's configuration, found by its name (ra_nome).
 */
public class ConfigModel {

    private String ra_nome;
    /**
     * Holds the setting's value, for example "sim" or "nao" for pedeSenha.
     */
    private String ra_informacao;
    /**
     * Extra data tied to the value, such as the start-up password.
     */
    private String ra_complemento;
    private String ra_configuracao;

    public String getRa_nome() { return ra_nome; }
    public void setRa_nome(String ra_nome) { this.ra_nome = ra_nome; }

    public String getRa_informacao() { return ra_informacao; }
    public void setRa_informacao(String ra_informacao) { this.ra_informacao = ra_informacao; }

    public String getRa_complemento() { return ra_complemento; }
    public void setRa_complemento(String ra_complemento) { this.ra_complemento = ra_complemento; }

    public String getRa_configuracao() { return ra_configuracao; }
    public void setRa_configuracao(String ra_configuracao) { this.ra_configuracao = ra_configuracao; }
}
