/*
 * Door sensor connection callback; declares nothing beyond the inherited failure method.
 */
package com.ttlock.bl.sdk.standalonedoorsensor.callback;

public interface ConnectCallback extends StandaloneDoorSensorCallback {
}
