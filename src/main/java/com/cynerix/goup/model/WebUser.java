package com.cynerix.goup.model;

/**
 * Wraps one numeric user ID, given when the object is built.
 */
public class WebUser {
    public int userID;

    public WebUser(int _userID) {
        userID = _userID;
    }
}
