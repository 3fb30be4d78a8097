/*
 * Jackson bean for the signed-in user. Field visibility ANY lets Jackson fill the private fields
 * directly, which is why most fields need no setter. Keys it does not know are skipped. Getters
 * named get… and is… give the same property names as the fields, so "readonly" and "disabled", for
 * example, keep their names when serialized. Apart from setPassword, the object cannot be changed
 * after it is read.
 */
package br.inf.gr.grtraccar40.Model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * The signed-in user as the server sends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class User {

    private long id;
    private String name;
    private String login;
    private String email;
    private String phone;
    /**
     * Read through getReadonly(); the other boolean flags below use is… getters instead.
     */
    private boolean readonly;
    private boolean administrator;
    private double latitude;
    private double longitude;
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    private boolean disabled;
    private Date expirationTime;
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    /**
     * The only field with a setter, so it is the one value app code can put into a User after it
     * is loaded.
     */
    private String password;
    private String telegram;
    private String cpf;
    private String photo;
    private String instagram;
    private String whatsapp;
    /**
     * Stays null when the JSON has no attributes.
     */
    private Map<String, Object> attributes;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getLogin() { return login; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public boolean getReadonly() { return readonly; }
    public boolean getAdministrator() { return administrator; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public int getZoom() { return zoom; }
    public boolean getTwelveHourFormat() { return twelveHourFormat; }
    public String getCoordinateFormat() { return coordinateFormat; }
    public boolean isDisabled() { return disabled; }
    public Date getExpirationTime() { return expirationTime; }
    public int getDeviceLimit() { return deviceLimit; }
    public int getUserLimit() { return userLimit; }
    public boolean isDeviceReadonly() { return deviceReadonly; }
    public String getToken() { return token; }
    public boolean isLimitCommands() { return limitCommands; }
    public String getPoiLayer() { return poiLayer; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getTelegram() { return telegram; }
    public String getCpf() { return cpf; }
    public String getPhoto() { return photo; }
    public String getInstagram() { return instagram; }
    public String getWhatsapp() { return whatsapp; }
    public Map<String, Object> getAttributes() { return attributes; }
}
