/*
 * Plain Jackson bean for one entry of the events report; keys it does not know are skipped. A
 * missing number key leaves that field at 0, so positionId 0 means that no position came with the
 * event.
 */
package br.inf.gr.grtraccar40.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * An event of the events report, such as "alarm", "ignitionOn" or "ignitionOff".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceEvent {

    private long id;
    private String type;
    private Date eventTime;
    private long deviceId;
    private long positionId;
    /**
     * Has no default value, so it stays null when the JSON carries no attributes; callers must
     * check for null before reading it.
     */
    private Map<String, Object> attributes;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Date getEventTime() { return eventTime; }
    public void setEventTime(Date eventTime) { this.eventTime = eventTime; }

    public long getDeviceId() { return deviceId; }
    public void setDeviceId(long deviceId) { this.deviceId = deviceId; }

    public long getPositionId() { return positionId; }
    public void setPositionId(long positionId) { this.positionId = positionId; }

    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }
}
