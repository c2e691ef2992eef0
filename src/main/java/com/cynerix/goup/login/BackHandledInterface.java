package com.cynerix.goup.login;

/**
 * Host of BackHandledFragments: told which one gets the back key first.
 */
public interface BackHandledInterface {

	void setSelectedFragment(BackHandledFragment selectedFragment);
}
