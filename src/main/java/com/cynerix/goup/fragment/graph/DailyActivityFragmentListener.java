/*
 * Abstract callback whose subclasses must implement onTouch, which receives an integer index.
 */
package com.cynerix.goup.fragment.graph;

public abstract class DailyActivityFragmentListener {

    public abstract void onTouch(int index);

}
