package com.ttlock.bl.sdk.entity;

/**
 * Where an upgrade package can be downloaded.
 */
public class LockUpdateInfo {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
