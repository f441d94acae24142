/*
 * Told once a meter is deleted; failures arrive through onFail.
 */
package com.ttlock.bl.sdk.electricmeter.callback;

public interface DeleteCallback extends ElectricMeterCallback {
    void onDeleteSuccess();
}
