/* Stand-in for the Baidu Map SDK: the description of something drawn over the map. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
