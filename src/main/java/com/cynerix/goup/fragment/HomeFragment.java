/*
 * Declares an empty fragment that adds nothing to BaseFragment.
 */
package com.cynerix.goup.fragment;

public class HomeFragment extends BaseFragment {
}
