// Stand-in for MPAndroidChart's ChartData (the real library cannot be had here): what this app calls, plus getXVals and getDataSets, which the tests read.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The x-axis labels and the data sets a chart shows.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
