/*
 * The pending operation of a meter client: which success callback its command type selects, and
 * the callback that hears of the result.
 */
package com.ttlock.bl.sdk.meter.api;

public class MeterCommandHolder<C> {
    private int commandType;
    private C callback;

    public void hold(int commandType, C callback) {
        this.commandType = commandType;
        this.callback = callback;
    }

    public int getCommandType() {
        return commandType;
    }

    public C getCallback() {
        return callback;
    }

    /**
     * A connection is worth making only while an operation waits for the meter.
     */
    protected boolean hasPending() {
        return callback != null;
    }
}
