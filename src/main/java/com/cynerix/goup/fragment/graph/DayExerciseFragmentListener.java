/*
 * Callback carrying the selected record index and the day's record count.
 */
package com.cynerix.goup.fragment.graph;

public class DayExerciseFragmentListener {
	public	void	onIndexChanged(int currentIndex, int noOfRunRecords){};
}
