/*
 * Callback base with empty method bodies, so subclasses override only the callbacks they need.
 */
package com.cynerix.goup.manager;

public class UpgradeManagerListener {

	public void onFinish(boolean upgraded) {}

	public void onUpdateProgress(int percentage) {}
}
