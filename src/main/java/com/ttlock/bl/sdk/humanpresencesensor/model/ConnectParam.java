/*
 * The parameters of one sensor session; tempKey is filled in from the sensor's answer to the
 * temporary-key request.
 */
package com.ttlock.bl.sdk.humanpresencesensor.model;

public class ConnectParam {
    public String sensorMac;
    public int sensitivityValue;
    public int ledLightValue;
    public byte[] tempKey;
}
