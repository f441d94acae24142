/*
 * Why a door sensor request failed.
 */
package com.ttlock.bl.sdk.standalonedoorsensor.model;

public enum StandaloneDoorSensorError {
    DOOR_SENSOR_IS_BUSY
}
