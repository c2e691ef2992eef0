/* Stand-in for the achartengine library (not on Maven Central): how the points of a line series are marked. */
package org.achartengine.chart;

public enum PointStyle {
	POINT, CIRCLE
}
