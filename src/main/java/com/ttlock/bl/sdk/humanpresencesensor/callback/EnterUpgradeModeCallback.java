/*
 * Callback for a request to put a sensor into upgrade mode.
 */
package com.ttlock.bl.sdk.humanpresencesensor.callback;

public interface EnterUpgradeModeCallback extends HumanPresenceSensorCallback {

    void onEnterUpgradeModeSuccess();
}
