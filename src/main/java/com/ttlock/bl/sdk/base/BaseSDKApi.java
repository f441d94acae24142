package com.ttlock.bl.sdk.base;

/**
 * Base of the device APIs, each of which runs one operation at a time.
 */
public abstract class BaseSDKApi {
}
