/*
 * Transfer callbacks with empty bodies: one for start, one per upload byte count, and one with a
 * boolean finish result.
 */
package com.cynerix.goup.manager;

public class FtpManagerListener {
    public void onUpload(int nBytes) {
    }
    public void onStart() {
    }    
    public void onFinish(boolean result) {
    }
}
