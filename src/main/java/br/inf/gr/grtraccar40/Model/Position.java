/*
 * Plain data holder for one position that Jackson fills from the server's JSON, ignoring any keys
 * it has no field for. Keys that are absent leave the number fields at 0, the dates and strings at
 * null, and the attribute map as an empty map.
 */
package br.inf.gr.grtraccar40.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A position reported by a device. Speed is in knots and course in degrees.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long id;
    private long deviceId;
    private Date fixTime;
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private String address;
    /**
     * Starts as an empty map, so a Position built in code, as the tests build one, has a map to
     * read. setAttributes replaces it with no null check.
     */
    private Map<String, Object> attributes = new HashMap<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getDeviceId() { return deviceId; }
    public void setDeviceId(long deviceId) { this.deviceId = deviceId; }

    public Date getFixTime() { return fixTime; }
    public void setFixTime(Date fixTime) { this.fixTime = fixTime; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public double getCourse() { return course; }
    public void setCourse(double course) { this.course = course; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }
}
