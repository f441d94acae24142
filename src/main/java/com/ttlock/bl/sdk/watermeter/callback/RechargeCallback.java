/*
 * Called when a recharge succeeds; failures come through onFail.
 */
package com.ttlock.bl.sdk.watermeter.callback;

public interface RechargeCallback extends WaterMeterCallback {
    void onRechargeSuccess();
}
