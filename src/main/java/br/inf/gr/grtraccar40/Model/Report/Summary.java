/*
 * Plain Jackson bean for one device's totals over the report period; keys it does not know are
 * skipped. Every number is a long, so a total can hold no fraction. An average of 14.8 knots, for
 * example, cannot be kept as 14.8.
 */
package br.inf.gr.grtraccar40.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One row of the summary report: distance in metres, speeds in knots, engine hours in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Summary {

    private long deviceId;
    /**
     * Comes from the server with the row, so a caller can label the row without looking up the
     * device.
     */
    private String deviceName;
    private long distance;
    private long averageSpeed;
    private long maxSpeed;
    private long engineHours;

    public long getDeviceId() { return deviceId; }
    public void setDeviceId(long deviceId) { this.deviceId = deviceId; }

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public long getDistance() { return distance; }
    public void setDistance(long distance) { this.distance = distance; }

    public long getAverageSpeed() { return averageSpeed; }
    public void setAverageSpeed(long averageSpeed) { this.averageSpeed = averageSpeed; }

    public long getMaxSpeed() { return maxSpeed; }
    public void setMaxSpeed(long maxSpeed) { this.maxSpeed = maxSpeed; }

    public long getEngineHours() { return engineHours; }
    public void setEngineHours(long engineHours) { this.engineHours = engineHours; }
}
