/*
 * A callback base with empty methods, so a subclass overrides only the events it needs.
 */
package com.cynerix.goup.thirdpartycloud;

public class RunKeeperManagerListener {
    public void onUploaded(boolean success) {
    }
    public void onAccessTokenRetrieved(String accessToken) {}
}
