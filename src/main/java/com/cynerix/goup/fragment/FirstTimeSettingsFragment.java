/*
 * Adds no members; it behaves exactly like SettingsFragment.
 */
package com.cynerix.goup.fragment;

public class FirstTimeSettingsFragment extends SettingsFragment {
}
