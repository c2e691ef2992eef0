/*
 * Adds nothing to BaseFragment; all behaviour is inherited.
 */
package com.cynerix.goup.fragment;

public class ComingSoonFragment extends BaseFragment {
}
