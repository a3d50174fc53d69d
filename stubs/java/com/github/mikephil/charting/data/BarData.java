// Stand-in for MPAndroidChart's BarData (the real library cannot be had here): only what this app calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(String[] xVals, List<BarDataSet> dataSets) {
        super(Arrays.asList(xVals), dataSets);
    }

    public void setGroupSpace(float percent) {
    }
}
