/*
 * Callback hooks for upload results and retrieved access tokens; both bodies are empty, so calls
 * do nothing.
 */
package com.cynerix.goup.thirdpartycloud;

public class StravaManagerListener {
    public void onUploaded(boolean success) {
    }
    public void onAccessTokenRetrieved(String accessToken) {}
}
