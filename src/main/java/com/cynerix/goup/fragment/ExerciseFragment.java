/*
 * Adds nothing to GraphFragment; it behaves exactly like its parent.
 */
package com.cynerix.goup.fragment;

public class ExerciseFragment extends GraphFragment {
}
