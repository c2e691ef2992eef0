/* Stand-in for the achartengine library (not on Maven Central): a list of values turned into an XYSeries at x = 1, 2, 3... */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private String title;
	private List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public synchronized void add(double value) {
		values.add(value);
	}

	public synchronized XYSeries toXYSeries() {
		XYSeries xySeries = new XYSeries(title);
		int k = 0;
		for (double value : values) {
			xySeries.add(++k, value);
		}
		return xySeries;
	}
}
