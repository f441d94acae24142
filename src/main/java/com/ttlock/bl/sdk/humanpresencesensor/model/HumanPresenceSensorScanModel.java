/*
 * Plain holder for one scanned sensor: name, MAC, signal strength, whether someone is sensed and
 * when it was scanned.
 */
package com.ttlock.bl.sdk.humanpresencesensor.model;

/**
 * Nothing is checked or derived here, so each field keeps its Java default (null, 0 or false)
 * until its setter runs.
 */
public class HumanPresenceSensorScanModel {
    private String name;
    private String mac;
    private int rssi;
    private boolean hasHumanPresence;
    /**
     * A long, set and read as given; no unit or clock is fixed here.
     */
    private long scanTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isHasHumanPresence() {
        return hasHumanPresence;
    }

    public void setHasHumanPresence(boolean hasHumanPresence) {
        this.hasHumanPresence = hasHumanPresence;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }
}
