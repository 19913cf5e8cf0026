package com.vivo.vcode.bean;

/**
 * Stand-in for the SDK's DataEvent bean (host code, not in this repo): an event that carries bytes
 * to be saved and uploaded as a file of the given name.
 */
public class DataEvent {
    private final String moduleId;
    private final String eventId;
    private final String fileName;
    private final byte[] data;

    public DataEvent(String moduleId, String eventId, String fileName, byte[] data) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.fileName = fileName;
        this.data = data;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
