/*
 * Plain Jackson bean for one stop; keys it does not know are skipped. Nothing here ties duration
 * to the two times. Each value is taken as the server sends it.
 */
package br.inf.gr.grtraccar40.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A stop of the stops report. positionId is the stop's first position; duration is in ms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private long deviceId;
    private long positionId;
    private Date startTime;
    private Date endTime;
    /**
     * Not computed from startTime and endTime. A stop sent without this key reads as 0.
     */
    private long duration;

    public long getDeviceId() { return deviceId; }
    public void setDeviceId(long deviceId) { this.deviceId = deviceId; }

    public long getPositionId() { return positionId; }
    public void setPositionId(long positionId) { this.positionId = positionId; }

    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }

    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
}
