/*
 * Jackson bean for the server's settings; keys it does not know are skipped. Only the id and the
 * attributes map are kept.
 */
package br.inf.gr.grtraccar40.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The server's settings; only its attributes are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Server {

    private long id;
    /**
     * Stays null when the server sends no attributes.
     */
    private Map<String, Object> attributes;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }
}
