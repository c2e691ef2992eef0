/*
 * Subclass of AChartEngine's XYSeriesRenderer that adds nothing and behaves exactly like it.
 */
package com.cynerix.goup.graph;

import org.achartengine.renderer.XYSeriesRenderer;

public class CustomSeriesRenderer extends XYSeriesRenderer {

}
