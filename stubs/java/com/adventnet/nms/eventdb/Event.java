// Stand-in for the hosting server's alarm event: the fields the module sets.
package com.adventnet.nms.eventdb;

public class Event {

    private String alarmCode;

    private String category;

    private String eventType;

    private String entity;

    private int severity;

    private String source;

    private String displayName;

    private String text;

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public int getSeverity() {
        return severity;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return "Event[" + alarmCode + ", severity " + severity + ", " + source + " (" + displayName + "), " + category + ", " + eventType + ", " + entity + "]: " + text;
    }
}
