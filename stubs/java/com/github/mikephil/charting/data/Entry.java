// Stand-in for MPAndroidChart's Entry (the real library cannot be had here): what this app calls, plus getVal and getXIndex, which the tests read.
package com.github.mikephil.charting.data;

/**
 * One value at an x-index.
 */
public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
