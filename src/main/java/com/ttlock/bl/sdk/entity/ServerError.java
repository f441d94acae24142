package com.ttlock.bl.sdk.entity;

/**
 * A server reply such as {"errcode":0,"errmsg":"none error message"}; errcode 0 is success.
 */
public class ServerError {
    private int errcode;
    private String errmsg;

    public boolean isSuccess() {
        return errcode == 0;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
