// Stand-in for MPAndroidChart's DataSet (the real library cannot be had here): what this app calls, plus getYVals, which the tests read.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A labelled series of entries drawn in one colour; only the entries are kept.
 */
public abstract class DataSet<T extends Entry> {
    private final List<T> yVals;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public void setColor(int color) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
