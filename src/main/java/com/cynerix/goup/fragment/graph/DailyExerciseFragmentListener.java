/*
 * Callback whose onShift does nothing, so subclasses override it only when needed.
 */
package com.cynerix.goup.fragment.graph;

public class DailyExerciseFragmentListener {

    public void onShift(int direction) {

    }

}
