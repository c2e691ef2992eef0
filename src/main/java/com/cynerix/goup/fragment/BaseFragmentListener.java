/*
 * Host activity callbacks that let fragments set tab bar visibility and open the menu.
 */
package com.cynerix.goup.fragment;

public interface BaseFragmentListener {

    void setTabBarVisibility(int visibility);

    void onShowMenu();
}
