package com.cynerix.goup.model;

/**
 * Holds a version string and a URL. The Ble_version and Ble_url accessors read and write these two
 * fields.
 */
public class UpdateInfo {
    private String version;
    private String url;

    public String getBle_version() {
        return version;
    }

    public void setBle_version(String ble_version) {
        this.version = ble_version;
    }

    public String getBle_url() {
        return url;
    }

    public void setBle_url(String ble_url) {
        this.url = ble_url;
    }
}
