/*
 * Declares a fragment subclass that adds no members to BaseV4Fragment.
 */
package com.cynerix.goup.fragment.graph;

import com.cynerix.goup.fragment.BaseV4Fragment;

public class HeartRateBarGraphFragment extends BaseV4Fragment {
}
