/*
 * Contract with two no-argument methods, one for inviting by emails and one by phones.
 */
package com.cynerix.goup.manager;

public interface FriendManagerListener {
	public void inviteByEmails();
	public void inviteByPhones();
}
