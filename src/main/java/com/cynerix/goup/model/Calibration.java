package com.cynerix.goup.model;

/**
 * Holds walk and run stride values as public, mutable ints.
 */
public class Calibration {
    public int walkStride;
    public int runStride;

    public Calibration(int walkStride, int runStride) {
        this.walkStride = walkStride;
        this.runStride = runStride;
    }
}
