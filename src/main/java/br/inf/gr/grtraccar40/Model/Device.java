/*
 * Bean that Jackson fills from the device JSON returned by WebService.getDevices; it has only
 * getters and setters. Server fields without a matching property are skipped instead of failing
 * the parse. DeviceListViewAdapter reads the status image, address, speed and fix time from the
 * last four fields.
 */
package br.inf.gr.grtraccar40.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A tracked device as the server sends it. imageId, address, speed and fixTime are filled by the
 * device list from the device's last position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    private long id;
    private String name;
    private String uniqueId;
    private String status;
    private Date lastUpdate;
    private long positionId;
    private String phone;
    private String model;
    private String contact;
    private String category;
    private String photo;
    /**
     * Free-form server attributes kept as a raw map, whose values keep the types Jackson gives
     * JSON values, such as Integer or Double for numbers.
     */
    private Map<String, Object> attributes;

    /**
     * A drawable resource id passed straight to setImageResource; it is 0 until set.
     */
    private int imageId;
    private String address;
    /**
     * Shown multiplied by 1.852 with one decimal; until set it is 0 and shows as "0.0 km/h" in the
     * default locale's format.
     */
    private double speed;
    /**
     * A null fix time makes the device list show an empty time.
     */
    private Date fixTime;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public Date getLastUpdate() { return lastUpdate; }
    public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }

    public long getPositionId() { return positionId; }
    public void setPositionId(long positionId) { this.positionId = positionId; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public String getContact() { return contact; }
    public void setContact(String contact) { this.contact = contact; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }

    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    public int getImageId() { return imageId; }
    public void setImageId(int imageId) { this.imageId = imageId; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public Date getFixTime() { return fixTime; }
    public void setFixTime(Date fixTime) { this.fixTime = fixTime; }
}
