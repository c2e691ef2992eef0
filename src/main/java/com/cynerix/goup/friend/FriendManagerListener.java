/*
 * Callback contract with one method, addFriend, for listeners.
 */
package com.cynerix.goup.friend;

public interface FriendManagerListener {
	public void addFriend();
}
